/*
 * Gives each test a client set up as an app would be, one StubServer shared across the JVM, and a
 * recorder of callbacks. client() starts the server once, initialises EbCache, adds a fresh Im to
 * the IM listeners and points BasicService at the server. Each callback appends an event name and
 * an object to two parallel lists, and await and has poll those lists while running the main
 * looper so that posted work gets delivered. Peer is a second party that talks straight to the
 * server over an object-stream socket, with a reader thread sorting responses into replies and
 * pushes.
 */
package net.galvelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import net.galvelix.eb.signlistener.EntboostIMListenerInterface;
import net.galvelix.service.api.BasicService;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.listener.*;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.stub.StubServer;

/** Test support: one stand-in server per JVM, a client set up as an app would, and a listener that records every call. */
public class Im implements EntboostIMListenerInterface, QueryContactListener, CallUserListener, RegisterListener,
		EditInfoListener, EditContactListener, DelContactListener, LogonListener {
	/**
	 * Created on the first client() call and kept for every later test in the same JVM, so tests
	 * share its seeded and registered accounts.
	 */
	public static StubServer server;
	/**
	 * events and objects grow together in on(), so objects.get(events.indexOf(e)) gives the
	 * argument recorded with event e. Clear them together to keep that pairing.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<Object> objects = new CopyOnWriteArrayList<Object>();

	/**
	 * Port 0 lets the system choose a free port, and getAddress() then reports the real host:port.
	 * The seed file path is resolved against the working directory.
	 */
	public static StubServer newServer() throws IOException {
		return new StubServer("localhost", 0, new File("stubs/seed.txt")).start();
	}

	/** EbCache.init with this recorder as the app's listener, the LC address given. */
	public static Im client() throws IOException {
		// Only the first call creates a server; later calls reuse it, and this check is not
		// synchronised.
		if (server == null) {
			server = newServer();
		}
		EbCache.getInstance().init(RuntimeEnvironment.getApplication());
		Im im = new Im();
		EbCache.getInstance().getListenerCache().getImlistener().add(im);
		BasicService.setLCServer(server.getAddress());
		return im;
	}

	/**
	 * Checks the condition first, so one that is already true returns at once. Otherwise it drains
	 * the main looper, fails the test once 15 000 ms have passed, and sleeps 10 ms before checking
	 * again.
	 */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs every task currently due on Robolectric's main looper, which is how callbacks posted
	 * there reach the recorder.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public long count(String event) {
		return events.stream().filter(event::equals).count();
	}

	public void await(String event) {
		await(() -> has(event));
	}

	/**
	 * && binds before ||, so an event ending in ':' also works as a prefix:
	 * has("onRegisterSuccess:") matches "onRegisterSuccess:17" whatever uid follows. Any other
	 * event must match exactly.
	 */
	public boolean has(String event) {
		return events.stream().anyMatch(e -> e.equals(event) || event.endsWith(":") && e.startsWith(event));
	}

	/** Registers a new account and logs it on. */
	public Long newUser(String pwd) {
		// nanoTime gives each call a fresh account name, so registrations on the shared server do
		// not clash.
		String account = "u" + System.nanoTime() + "@test.net";
		net.galvelix.service.EntboostUM.emailRegister("galvelix-demo", "demo-secret", account, pwd, this);
		await("onRegisterSuccess:");
		events.clear();
		logon(account, pwd);
		// The id of the user now logged on, which tests compare with the uid that registration
		// reported.
		return UserCenter.getInstance().getUserid();
	}

	public void logon(String account, String pwd) {
		// Clearing first makes the await below match this logon's onLogonSuccess, not one left
		// from earlier.
		events.clear();
		objects.clear();
		UserCenter.getInstance().logon(account, pwd, this);
		await("onLogonSuccess");
	}

	/**
	 * A null argument is replaced by the event name, so objects keeps the same length and order as
	 * events.
	 */
	private void on(String event, Object obj) {
		events.add(event);
		objects.add(obj == null ? event : obj);
	}

	public void serviceNoNetwork() { on("serviceNoNetwork", null); }
	public void network() { on("network", null); }
	public void disConnect() { on("disConnect", null); }
	public void onReceiveUserMessage(ChatRoomRichMsg msg) { on("onReceiveUserMessage", msg); }
	public void onCallIncoming(CardInfo card) { on("onCallIncoming", card); }
	public void onCallReject(CardInfo card) { on("onCallReject", card); }
	public void onCallTimeout(CardInfo card) { on("onCallTimeout", card); }
	public void onCallConnected(Long uid) { on("onCallConnected", uid); }
	public void onLoadAllMemberInfo() { on("onLoadAllMemberInfo", null); }
	public void onUserStateChange(MemberInfo member) { on("onUserStateChange", member); }
	public void onLoadAllContactInfo() { on("onLoadAllContactInfo", null); }
	public void localNoNetwork() { on("localNoNetwork", null); }
	public void serviceStop() { on("serviceStop", null); }
	/**
	 * The uid is folded into the name, for example onQuerySuccess:4, so a test can await one
	 * specific id or, with just the trailing colon, any id.
	 */
	public void onQuerySuccess(Long uid) { on("onQuerySuccess:" + uid, uid); }
	public void onCalling() { on("onCalling", null); }
	/**
	 * Only the call id is recorded; the uid argument is dropped.
	 */
	public void onCallAlerting(Long uid, Long callid) { on("onCallAlerting", callid); }
	/**
	 * The error message becomes part of the name, and tests match it against EB_STATE_CODE
	 * messages.
	 */
	public void onFailure(String errMsg) { on("onFailure:" + errMsg, null); }
	public void onRegisterSuccess(Long uid) { on("onRegisterSuccess:" + uid, uid); }
	public void onEditInfoSuccess() { on("onEditInfoSuccess", null); }
	public void onEditContactSuccess() { on("onEditContactSuccess", null); }
	public void onDelContactSuccess() { on("onDelContactSuccess", null); }
	public void onLogonSuccess(AccountInfo user) { on("onLogonSuccess", user); }

	/** A second party on a plain socket, speaking the same objects. */
	public static class Peer {
		final Socket s;
		final ObjectOutputStream out;
		/**
		 * Responses that carry a sequence number answer request(); those with a null seq are
		 * server pushes.
		 */
		final BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
		public final BlockingQueue<Response> pushes = new LinkedBlockingQueue<Response>();
		public final Long uid;
		/**
		 * Incremented before each send, so the first request, eb_um_online, goes out with 2^40 + 1
		 * = 1099511627777.
		 */
		long seq = 1L << 40;

		public Peer(StubServer server, Long uid) throws IOException {
			this.uid = uid;
			String a = server.getAddress();
			// getAddress() is split at its last ':' into host and port, so "localhost:53120" gives
			// localhost and 53120.
			s = new Socket(a.substring(0, a.lastIndexOf(':')), Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)));
			out = new ObjectOutputStream(s.getOutputStream());
			// The header is flushed before the input stream is built, because ObjectInputStream's
			// constructor blocks until it reads the other side's header. If both ends waited to
			// read first, neither would ever write.
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			// Reads until the socket closes or a read fails, and any exception ends the loop
			// without a trace. A null seq routes a response to pushes, and any other seq to
			// replies.
			Thread t = new Thread(() -> {
				try {
					while (true) {
						Response r = (Response) in.readObject();
						(r.getSeq() == null ? pushes : replies).add(r);
					}
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread, so a peer that is never closed does not keep the JVM running.
			t.setDaemon(true);
			t.start();
			// Signs the peer on. Pushes that arrived before the reply are then dropped, so push()
			// sees only later ones.
			request("eb_um_online");
			pushes.clear();
		}

		/**
		 * Sends the name/value pairs plus the peer's uid, then waits up to 10 s for the next
		 * reply, returning null on timeout. Replies are taken in arrival order rather than matched
		 * by seq, so only one request should be in flight at a time.
		 */
		public Response request(String sign, Object... nameValues) throws IOException {
			java.util.Map<String, Object> p = SendData.params(nameValues);
			p.put("uid", uid);
			out.writeObject(new SendData(sign, ++seq, p));
			out.flush();
			try {
				return replies.poll(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		public void close() throws IOException {
			s.close();
		}

		/** The next push with this sign, the client's looper kept running meanwhile. */
		public Response push(String sign) {
			Response[] found = new Response[1];
			// Scans pushes while await keeps the main looper running, so the client can go on
			// producing traffic. The match is stored in found[0] because a lambda cannot assign a
			// local variable.
			await(() -> (found[0] = pushes.stream().filter(r -> r.getSign().equals(sign)).findFirst().orElse(null)) != null);
			// Removes only the returned push, leaving any others with the same sign for later
			// calls.
			pushes.remove(found[0]);
			return found[0];
		}

		/** Accepts a call (or answers with ackType) and enters its chat; returns the chat id. */
		public Long answer(Response call, int ackType) throws IOException {
			// The ack reply carries the um-key needed to enter the chat for this call.
			Response ack = request("eb_c_ack", "call-id", call.getParams().get("call-id"), "ack-type", ackType);
			return enter(call.getParams().get("call-id"), (String) ack.getParams().get("um-key"));
		}

		/**
		 * Takes two steps: eb_c_enter returns the chat id as cm-id, then eb_cm_enter joins that
		 * chat with the same key. The second reply is not checked.
		 */
		public Long enter(Object callId, String key) throws IOException {
			Response r = request("eb_c_enter", "call-id", callId, "um-key", key);
			Long chatId = (Long) r.getParams().get("cm-id");
			request("eb_cm_enter", "chat-id", chatId, "cm-key", key);
			return chatId;
		}
	}
}
