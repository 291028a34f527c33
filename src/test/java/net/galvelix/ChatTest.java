/*
 * Robolectric tests of the chat API against a test server, where the test plays remote users as
 * peers that take pushes and send requests. Helpers log a client on, read the next message a peer
 * receives, write small files for sending, and simulate a restart so that history must come from
 * the local database. The tests cover one-to-one and group text, picture and voice, received
 * messages and unread counts, incoming and outgoing call outcomes, delivery to an offline user,
 * listener failures and idle-chat cleanup.
 */
package net.galvelix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final ChatCenter chat = ChatCenter.getInstance();

	/**
	 * Logs on as uid 1 and waits until all member info has loaded, so that group sends can find
	 * their members.
	 */
	static Im alice() throws Exception {
		Im im = Im.client();
		im.logon("alice@galvelix.net", "alice123");
		im.await("onLoadAllMemberInfo");
		return im;
	}

	static ChatCache cache() {
		return EbCache.getInstance().getChatCache();
	}

	/**
	 * Blocks until the peer's next eb_cm_msg push and returns its content map, which is the map
	 * getFormatSend builds on the sender's side.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> received(Im.Peer peer) {
		return (Map<String, Object>) peer.push("eb_cm_msg").getParams().get("content");
	}

	/**
	 * Written to the app cache directory so the path can be passed to sendPic or sendVoice; the
	 * text is the exact bytes the peer must receive.
	 */
	static File file(String name, String text) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** The history as a new process reads it: new caches, a new logon, then the DB. */
	static void restartAndLogon(Im im) {
		// The flag must be set first, because reStart replaces the caches only when it is set (see
		// ConnectionTest.restartOnlyWithItsFlag).
		EbCache.getInstance().setReStartFlag(true);
		EbCache.getInstance().reStart();
		// reStart leaves an empty listener list, so the test listener must be added again before
		// the logon.
		EbCache.getInstance().getListenerCache().getImlistener().add(im);
		im.logon("alice@galvelix.net", "alice123");
	}

	/** Alice logged on, her text to Dave (a peer) has opened the chat and reached him. */
	Im.Peer daveGotText(String text) throws Exception {
		// The first text places a call. The peer must answer the eb_sign_fc_call push with 1, the
		// accept value used throughout these tests, before the text reaches it.
		alice();
		Im.Peer dave = new Im.Peer(Im.server, 4L);
		chat.sendText(4L, text);
		dave.answer(dave.push("eb_sign_fc_call"), 1);
		assertEquals(text, received(dave).get("text"));
		return dave;
	}

	@Test
	public void textPictureAndVoiceByUidAndByAccountReachThePeer() throws Exception {
		Im.Peer dave = daveGotText("hi");
		chat.sendPic(4L, file("p.png", "PNGDATA").getPath());
		assertArrayEquals("PNGDATA".getBytes(), (byte[]) received(dave).get("pic"));
		chat.sendVoice(4L, file("v.wav", "RIFFDATA").getPath());
		assertArrayEquals("RIFFDATA".getBytes(), (byte[]) received(dave).get("voice"));
		// After the hangup, the peer gets a hangup push that names uid 1 as the sender.
		chat.callHangup(4L);
		assertEquals(1L, dave.push("eb_sign_fc_hangup").getParams().get("from_uid"));

		// Sending by account reaches the same uid 4. Because the earlier call was hung up, a new
		// call push must be accepted first.
		chat.sendText("dave@example.net", "hello");
		dave.answer(dave.push("eb_sign_fc_call"), 1);
		assertEquals("hello", received(dave).get("text"));
		chat.sendPic("dave@example.net", file("q.png", "PNG2").getPath());
		assertArrayEquals("PNG2".getBytes(), (byte[]) received(dave).get("pic"));
		chat.sendVoice("dave@example.net", file("w.wav", "RIFF2").getPath());
		assertArrayEquals("RIFF2".getBytes(), (byte[]) received(dave).get("voice"));
		chat.callHangup("dave@example.net");
		dave.push("eb_sign_fc_hangup");
		// Once the hangup push has gone out, no call info remains for uid 4.
		assertNull(cache().getCallInfo(4L));
	}

	@Test
	public void groupMessagesReachEveryOnlineMemberAndTheDb() throws Exception {
		Im im = alice();
		Im.Peer dave = new Im.Peer(Im.server, 4L), carol = new Im.Peer(Im.server, 3L);
		chat.sendGroupText(20L, "lunch?");
		// Each member (uid 4 and uid 3) gets its own call push and must accept it before the group
		// text arrives.
		dave.answer(dave.push("eb_sign_fc_call"), 1);
		carol.answer(carol.push("eb_sign_fc_call"), 1);
		assertEquals("lunch?", received(dave).get("text"));
		assertEquals("lunch?", received(carol).get("text"));
		chat.sendGroupPic(20L, file("g.png", "GPNG").getPath());
		chat.sendGroupVoice(20L, file("g.wav", "GWAV").getPath());
		// Picture and voice may arrive in either order, so the two maps are merged before
		// checking.
		Map<String, Object> first = received(carol), second = received(carol);
		first.putAll(second);
		assertArrayEquals("GPNG".getBytes(), (byte[]) first.get("pic"));
		assertArrayEquals("GWAV".getBytes(), (byte[]) first.get("voice"));
		// After the restart only the database can supply the history: three rows, with the text
		// first.
		restartAndLogon(im);
		chat.loadGroupChatDiscCache(20L);
		assertEquals("lunch?", chat.getChatMsgs(20L).get(0).getText());
		assertEquals(3, chat.getChatMsgs(20L).size());
	}

	@Test
	public void receivedMessagesAreCachedAsUnreadNewsFilesAndDbRows() throws Exception {
		Im im = alice();
		Im.Peer dave = new Im.Peer(Im.server, 4L);
		// Peer 4 calls uid 1, and the client accepts without any explicit answer (ack-type 1). The
		// ack carries the key the peer uses to enter the chat.
		Object callId = dave.request("eb_c_call", "to-uid", 1L).getParams().get("call-id");
		Response ack = dave.push("eb_sign_fc_ack");
		assertEquals(1, ack.getParams().get("ack-type"));
		Long chatId = dave.enter(callId, (String) ack.getParams().get("um-key"));
		dave.request("eb_cm_msg", "chat-id", chatId, "content", SendData.params("text", "yo"));
		dave.request("eb_cm_msg", "chat-id", chatId, "content", SendData.params("pic", "IMG".getBytes(), "name", "a.png"));
		// Delivery is asynchronous, so the test waits for both listener events before reading the
		// cache.
		im.await(() -> im.count("onReceiveUserMessage") == 2);
		ChatRoomRichMsg pic = chat.getChatMsgs(4L).get(1);
		assertEquals("yo", chat.getChatMsgs(4L).get(0).getText());
		// The received picture is saved to a file whose bytes match what the peer sent.
		assertArrayEquals("IMG".getBytes(), Files.readAllBytes(new File(pic.getPicPath()).toPath()));
		// Both messages count toward the sender's single news entry, and readMsg sets the count
		// back to zero.
		DynamicNews news = EbCache.getInstance().getSysDataCache().getDynamicNews().get(0);
		assertEquals(2, news.getNoReadNum());
		chat.readMsg(4L);
		assertEquals(0, news.getNoReadNum());
		chat.sendText(4L, "back");
		assertEquals("back", received(dave).get("text"));
		// After the restart, three rows remain: the two received messages, then "back", sent by
		// uid 1.
		restartAndLogon(im);
		chat.loadPersonChatDiscCache(4L);
		assertEquals(3, chat.getChatMsgs(4L).size());
		assertEquals(Long.valueOf(1), chat.getChatMsgs(4L).get(2).getSender());
		// The peer hangs up so the call does not outlive the test.
		dave.request("eb_c_hangup", "type", 1, "call-id", callId);
	}

	@Test
	public void groupCallWhoseEnterFailsIsPlacedAgain() throws Exception {
		alice();
		Im.Peer carol = new Im.Peer(Im.server, 3L);
		chat.sendGroupText(20L, "a");
		// Waits until the call request is outstanding, then skips the peer's other pushes until
		// the call push arrives.
		Im.await(() -> EbCache.getInstance().getTempCache().getCallBacks().toString().contains("eb_c_call"));
		Response call;
		do {
			call = carol.pushes.take();
		} while (!call.getSign().equals("eb_sign_fc_call"));
		// The peer hangs up instead of accepting. The test then waits for the group's call info to
		// appear and to be removed again.
		carol.request("eb_c_hangup", "type", 1, "call-id", call.getParams().get("call-id"));
		Im.await(() -> cache().getCallInfo(20L) != null);
		Im.await(() -> cache().getCallInfo(20L) == null);
		// A new text places the group call again, and the peer's first message is the earlier "a",
		// which was kept until now.
		chat.sendGroupText(20L, "b");
		carol.answer(carol.push("eb_sign_fc_call"), 1);
		assertEquals("a", received(carol).get("text"));
	}

	@Test
	public void incomingCallsAcceptedQueuedOrRejectedBySettingAndCallerType() throws Exception {
		Im im = Im.client();
		// Logs on a different account; how it treats incoming calls decides the ack-types checked
		// below.
		im.logon("bob@galvelix.net", "bob123");
		Im.Peer dave = new Im.Peer(Im.server, 4L), alice = new Im.Peer(Im.server, 1L);
		// A call from uid 1 is accepted at once (ack-type 1). A group call for department 10 leads
		// to chat info cached under 10.
		alice.request("eb_c_call", "to-uid", 2L);
		assertEquals(1, alice.push("eb_sign_fc_ack").getParams().get("ack-type"));
		alice.request("eb_c_call", "dep-code", 10L);
		im.await(() -> cache().getChatInfo(10L) != null);

		// A call from uid 4 is not accepted at once: it raises onCallIncoming with a card that has
		// the call id, adds one call card and puts a SENDERKEY_CALL news entry first.
		Object callId = dave.request("eb_c_call", "to-uid", 2L).getParams().get("call-id");
		im.await("onCallIncoming");
		assertEquals(callId, ((CardInfo) im.objects.get(im.events.indexOf("onCallIncoming"))).getCall_id());
		assertEquals(1, cache().getCallCards().size());
		assertEquals(DynamicNews.SENDERKEY_CALL, EbCache.getInstance().getSysDataCache().getDynamicNews().get(0).getSender());
		// Rejecting sends ack-type 2 to the caller and then clears the call info for uid 4.
		chat.callAnswer((Long) callId, false, 4L, null);
		assertEquals(2, dave.push("eb_sign_fc_ack").getParams().get("ack-type"));
		im.await(() -> cache().getCallInfo(4L) == null);
		// A 200 ms server timeout makes the next call from uid 4 expire. The caller gets ack-type
		// 4, the listener's card targets uid 4, and the stored card is TYPE_TIMEOUT. The default
		// timeout is restored before the assertions.
		Im.server.callTimeout = 200;
		dave.request("eb_c_call", "to-uid", 2L);
		im.await("onCallTimeout");
		Im.server.callTimeout = 60000;
		assertEquals(4, dave.push("eb_sign_fc_ack").getParams().get("ack-type"));
		assertEquals(4L, ((CardInfo) im.objects.get(im.events.indexOf("onCallTimeout"))).getTo().longValue());
		assertEquals(CardInfo.TYPE_TIMEOUT, cache().getCallCards().get(0).getType());
		// After the timed-out call, the client can still place its own call to uid 4.
		chat.sendText(4L, "bob to dave");
		dave.answer(dave.push("eb_sign_fc_call"), 1);
		assertEquals("bob to dave", received(dave).get("text"));

		// After logging on as another account, a call from uid 4 to uid 3 is answered with
		// ack-type 2 without any listener step.
		im.logon("carol@galvelix.net", "carol123");
		dave.request("eb_c_call", "to-uid", 3L);
		assertEquals(2, dave.push("eb_sign_fc_ack").getParams().get("ack-type"));
	}

	@Test
	public void callerHearsRejectTimeoutCancelAndHangup() throws Exception {
		Im im = alice();
		Im.Peer dave = new Im.Peer(Im.server, 4L);
		// Runs four outcomes in turn, each ending with no call info for uid 4. They are a reject
		// (answer 2), a server timeout, a cancel sent as eb_c_ack with ack-type 0, and an accepted
		// call by account that the peer then hangs up.
		chat.callUser(4L, im);
		dave.answer(dave.push("eb_sign_fc_call"), 2);
		im.await("onCallReject");
		assertNull(cache().getCallInfo(4L));
		Im.server.callTimeout = 200;
		chat.callUser(4L, im);
		dave.push("eb_sign_fc_call");
		im.await("onCallTimeout");
		Im.server.callTimeout = 60000;
		assertNull(cache().getCallInfo(4L));
		chat.callUser(4L, im);
		dave.request("eb_c_ack", "call-id", dave.push("eb_sign_fc_call").getParams().get("call-id"), "ack-type", 0);
		im.await(() -> cache().getCallInfo(4L) == null);
		chat.callUser("dave@example.net", im);
		Response call = dave.push("eb_sign_fc_call");
		dave.answer(call, 1);
		// Waits until a listener event has carried uid 4, which happens once the accepted call has
		// gone ahead.
		im.await(() -> im.objects.contains(4L));
		dave.request("eb_c_hangup", "type", 1, "call-id", call.getParams().get("call-id"));
		im.await(() -> cache().getCallInfo(4L) == null);
	}

	@Test
	public void textToOfflineUserArrivesAfterItsLogon() throws Exception {
		Im im = Im.client();
		// A fresh account name on each run lets registration succeed every time.
		String account = "off" + System.nanoTime() + "@test.net";
		net.galvelix.service.EntboostUM.emailRegister("galvelix-demo", "demo-secret", account, "pw", im);
		im.await("onRegisterSuccess:");
		// The new uid is the object recorded with the last event, the registration success.
		Long uid = (Long) im.objects.get(im.events.size() - 1);
		im.logon("alice@galvelix.net", "alice123");
		chat.sendText(uid, "while you were out");
		// Waits until the message sent to the offline uid has a msgId.
		im.await(() -> cache().getChatMsgs(uid).get(0).getMsgId() != null);
		// Logging on as the new user delivers the waiting text, and leaves a call with uid 1 that
		// has a call id.
		im.logon(account, "pw");
		im.await("onReceiveUserMessage");
		assertEquals("while you were out", ((ChatRoomRichMsg) im.objects.get(im.events.indexOf("onReceiveUserMessage"))).getText());
		assertNotNull(cache().getCallInfo(1L).getCallid());
	}

	@Test
	public void callFailuresReachTheListener() throws Exception {
		Im im = Im.client();
		// Before any logon, the call fails with the message that a logon is required.
		chat.callUser(4L, im);
		assertTrue(im.has("onFailure:呼叫用户时，必须先登录！"));
		alice();
		// After logon, four more attempts each fail with their own message: a null uid, calling
		// oneself by uid and by account (two self-call failures), and group 11, where the user is
		// not a member.
		chat.callUser((Long) null, im);
		chat.callUser(1L, im);
		chat.callUser("alice@galvelix.net", im);
		chat.callGroup(11L, im);
		assertTrue(im.has("onFailure:呼叫用户时，呼叫用户编号不能为空！"));
		assertEquals(2, im.count("onFailure:不能呼叫用户自己！"));
		assertTrue(im.has("onFailure:不是该群组成员，不能发起会话！"));
	}

	@Test
	public void idleChatIsExitedBySweep() throws Exception {
		daveGotText("bye soon");
		// Backdating the last message time of uid 4 by 301 s makes the sweep exit that chat, which
		// removes both the call info and the time entry.
		cache().getChatMsgsTime().put(4L, System.currentTimeMillis() - 301000);
		Im.await(() -> cache().getCallInfo(4L) == null);
		assertFalse(cache().getChatMsgsTime().containsKey(4L));
	}
}
