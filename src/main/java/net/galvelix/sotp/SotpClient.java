/*
 * A client for one host:port. send queues each request on this client's own writer thread, which
 * connects on first use, writes the object and schedules a timeout. One reader thread per
 * connection matches responses to waiting requests by their sign#seq key. Outcomes are posted as
 * message codes to the shared handler, and pushes (null seq) go to pushHandler. The callbacks
 * themselves live in the shared temp cache; this class only tracks which keys still wait. Each key
 * is removed once, so a request gets at most one answer, error or timeout message.
 */
package net.galvelix.sotp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.cache.EbCache;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;

/**
 * 到一个服务器（host:port）的 TCP 连接，对象流收发 SendData 与 Response。
 * 写在连接自己的线程上进行；应答、错误和连接状态以 UIHandler 消息送出，推送交给 pushHandler。
 */
public class SotpClient {
	/** 请求等待应答的时间（毫秒） */
	public static long overTime = 30000;

	/**
	 * Shared by every client, so sequence numbers are unique across the process and no two
	 * requests get the same sign#seq key.
	 */
	private static final AtomicLong SEQ = new AtomicLong();
	/**
	 * Writer, reader and timer threads are daemons named "sotp", so they never keep the JVM alive.
	 */
	private static final ThreadFactory DAEMON = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "sotp");
			t.setDaemon(true);
			return t;
		}
	};
	/**
	 * One scheduler thread, shared by all clients, runs every request timeout.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);

	public interface PushHandler {
		void onPush(Response res);
	}

	private final String address;
	private final PushHandler pushHandler;
	/**
	 * A single thread serialises connect and writes, so the out stream is never used by two writes
	 * at once and needs no lock.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(DAEMON);
	/**
	 * Keys of requests that have a callback and have not yet been answered, failed or timed out.
	 * Whoever removes a key first posts its outcome.
	 */
	private final Set<String> waiting = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because the reader thread and close clear or compare it while the writer thread
	 * sets it.
	 */
	private volatile Socket socket;
	private ObjectOutputStream out;

	public SotpClient(String address, PushHandler pushHandler) {
		this.address = address;
		this.pushHandler = pushHandler;
	}

	/**
	 * The callback and its start time go into the shared temp cache before the write is queued, so
	 * a fast reply already finds them. With a null callback the key never waits: its reply is
	 * dropped and no timeout is posted, but a write failure is still posted as 21.
	 */
	public void send(String sign, Map<String, Object> params, EBCallBack callBack) {
		final SendData data = new SendData(sign, SEQ.incrementAndGet(), params);
		final String key = CallBackUtils.getCallBackKey(data);
		if (callBack != null) {
			EbCache.getInstance().getTempCache().getCallBacks().put(key, callBack);
			EbCache.getInstance().getTempCache().getCallBackTimes().put(key, System.currentTimeMillis());
			waiting.add(key);
		}
		writer.execute(new Runnable() {
			public void run() {
				write(data, key);
			}
		});
	}

	private void write(final SendData data, final String key) {
		try {
			// Connects on the first request, or again after close has set socket to null.
			if (socket == null) {
				connect();
			}
			out.writeObject(data);
			out.flush();
			// reset clears the stream's table of already written objects. Without it, a params map
			// reused with new contents would be sent as a back-reference to the earlier copy.
			out.reset();
		} catch (IOException e) {
			// socket is still null only when connect failed before its streams were ready. Then
			// both 21 (this request) and 1 (the connection) are posted. When an open socket fails,
			// only 21 is posted.
			boolean reached = socket != null;
			close();
			waiting.remove(key);
			post(21, data);
			if (!reached) {
				post(1, null);
			}
			return;
		}
		// The timeout counts overTime from the moment of the write, not from send, and reads
		// overTime when it is scheduled. If the reply has already removed the key, the timeout
		// does nothing.
		TIMER.schedule(new Runnable() {
			public void run() {
				if (waiting.remove(key)) {
					post(4, data);
				}
			}
		}, overTime, TimeUnit.MILLISECONDS);
	}

	private void connect() throws IOException {
		// The address is split at its last colon, so "localhost:5000" gives host "localhost" and
		// port 5000. The connect waits at most 5000 ms.
		int i = address.lastIndexOf(':');
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(address.substring(0, i), Integer.parseInt(address.substring(i + 1))), 5000);
		// The output header is flushed before the input stream is built, because the
		// ObjectInputStream constructor blocks until it reads the peer's header. If both sides
		// created their input stream first, they would wait on each other.
		out = new ObjectOutputStream(s.getOutputStream());
		out.flush();
		final ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		// socket is set only after both streams exist, so write's reached test treats any earlier
		// failure as a failed connect.
		socket = s;
		// 16 marks the connection as up; it is posted before the reader starts.
		post(16, null);
		// Each connection has its own reader, bound to that socket and its input stream.
		Thread reader = DAEMON.newThread(new Runnable() {
			public void run() {
				read(s, in);
			}
		});
		reader.start();
	}

	private void read(Socket s, ObjectInputStream in) {
		try {
			while (true) {
				Response res = (Response) in.readObject();
				// A reply is posted as 0 when its code is >= 0 and as 3 when it is negative, but
				// only if its key was still waiting. Replies after a timeout, or to requests sent
				// without a callback, are dropped.
				if (res.getSeq() != null) {
					if (waiting.remove(CallBackUtils.getCallBackKey(res))) {
						post(res.getCode() >= 0 ? 0 : 3, res);
					}
				} else if (res.getCode() < 0) {
					post(3, res);
				} else if (pushHandler != null) {
					pushHandler.onPush(res);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// Only the reader of the current socket reports 2. If write's failure path has already
			// closed the socket, or a newer connection has replaced it, the old reader ends
			// silently.
			synchronized (this) {
				if (socket == s) {
					close();
					post(2, null);
				}
			}
		}
	}

	/**
	 * Shares a lock with the reader's check, so comparing and closing the socket happen as one
	 * step. socket ends up null even when close throws.
	 */
	private synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// 已关闭
			}
		}
		socket = null;
	}

	/**
	 * The message runs on the shared handler's thread. Codes posted in this class: 0 reply, 1
	 * connect failed, 2 connection lost, 3 error code, 4 timeout, 16 connected, 21 write failed.
	 */
	private void post(int what, Object obj) {
		EbCache.getInstance().getHandler().obtainMessage(what, obj).sendToTarget();
	}
}
