/*
 * Checks server-driven features of a logged-on client. These are emotion resources downloaded into
 * the resource folder, a member's state following a Peer's connect and close, and system messages
 * of an unhandled type passed to the cache's handler. The tests also cover file accept and reject
 * answers that reach the server, and voice recording into the chat voice folder with a wake lock
 * held.
 */
package net.galvelix;

import static org.junit.Assert.*;

import android.os.PowerManager;

import com.entboost.voice.ExtAudioRecorder;
import com.entboost.voice.RecordHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import net.galvelix.eb.callback.impl.UserManagerSignCallBack;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

@RunWith(RobolectricTestRunner.class)
public class SysMsgTest {
	@Test
	public void emotionsAreCachedCountedAndDownloaded() throws Exception {
		ChatTest.alice();
		// The file for resource 1 is named by its id in the resource path. It is compared byte for
		// byte with stubs/smile.png once it is non-empty.
		File res = new File(FileCacheUtils.getResourcePath(), "1");
		Im.await(() -> res.length() > 0);
		assertArrayEquals(Files.readAllBytes(new File("stubs/smile.png").toPath()), Files.readAllBytes(res.toPath()));
		assertNotNull(EbCache.getInstance().getSysDataCache().getResource(2L));
		assertEquals(Integer.valueOf(2), EbCache.getInstance().getTempCache().getEmotionsNum());
	}

	@Test
	public void departmentMemberLineStateFollowsLogonAndLogoff() throws Exception {
		Im.client();
		// A first peer for uid 2 connects and closes before a second one is kept open. The test
		// expects member state 1 while that second peer is connected and 0 after it closes.
		new Im.Peer(Im.server, 2L).close();
		Im.Peer bob = new Im.Peer(Im.server, 2L);
		Im im = ChatTest.alice();
		MemberInfo member = EbCache.getInstance().getSysDataCache().getMemberInfo(10L, 2L);
		assertEquals(1, member.getState());
		bob.close();
		// The cached member object is expected to be updated in place and passed to
		// onUserStateChange, which is why objects holds that same instance.
		Im.await(() -> member.getState() == 0);
		assertTrue(im.objects.contains(member));
		assertFalse(ChatTest.cache().getChatUserState(2L));
		new Im.Peer(Im.server, 2L);
		Im.await(() -> member.getState() == 1);
		assertTrue(ChatTest.cache().getChatUserState(2L));
	}

	@Test
	public void otherSystemMessagesAreLoggedOrHandedOn() throws Exception {
		Im.client();
		UserManagerSignCallBack sign = new UserManagerSignCallBack();
		// msg-type 1 is expected to post nothing, while the unhandled type 99 is expected to reach
		// the cache's handler as message 15.
		sign.eb_sign_fu_msg(new Response("eb_sign_fu_msg", null, 0, SendData.params("msg-type", 1)));
		assertFalse(EbCache.getInstance().getHandler().hasMessages(15));
		sign.eb_sign_fu_msg(new Response("eb_sign_fu_msg", null, 0, SendData.params("msg-type", 99)));
		assertTrue(EbCache.getInstance().getHandler().hasMessages(15));
	}

	@Test
	public void fileAnswersReachTheChatServer() throws Exception {
		Im im = ChatTest.alice();
		Im.Peer dave = new Im.Peer(Im.server, 4L);
		// The peer calls uid 1 itself, takes the um-key from the eb_sign_fc_ack push, enters the
		// chat, and sends content as a nested parameter map.
		Object callId = dave.request("eb_c_call", "to-uid", 1L).getParams().get("call-id");
		Long chatId = dave.enter(callId, (String) dave.push("eb_sign_fc_ack").getParams().get("um-key"));
		dave.request("eb_cm_msg", "chat-id", chatId, "content", SendData.params("text", "file?"));
		im.await("onReceiveUserMessage");
		// The message object recorded with the first onReceiveUserMessage supplies the msg id to
		// answer.
		Long msgId = ((ChatRoomRichMsg) im.objects.get(im.events.indexOf("onReceiveUserMessage"))).getMsgId();
		ChatCenter.getInstance().acceptFile(chatId, msgId);
		// The server's fileAcks keeps the latest ack type per msg id; the test expects 3 after
		// accept and 2 after reject.
		Im.await(() -> Integer.valueOf(3).equals(Im.server.fileAcks.get(msgId)));
		ChatCenter.getInstance().rejectFile(chatId, msgId);
		Im.await(() -> Integer.valueOf(2).equals(Im.server.fileAcks.get(msgId)));
	}

	@Test
	public void recordingWritesWavInVoiceFolder() throws Exception {
		Im.client();
		ExtAudioRecorder recorder = ChatCenter.getInstance().startRecording();
		Thread.sleep(20);
		recorder.stop();
		File wav = new File(recorder.getFilePath());
		assertEquals(FileCacheUtils.getChatVoicePath(), wav.getParent());
		byte[] data = Files.readAllBytes(wav.toPath());
		// A WAV header here is 44 bytes: RIFF at 0, "WAVEfmt " at 8, "data" at 36, and at 40 the
		// little-endian length of the sample data. That length must equal the file size minus 44,
		// so a 3,244-byte file must store 3,200 there.
		assertTrue(data.length > 44);
		assertEquals("RIFF", new String(data, 0, 4));
		assertEquals("WAVEfmt ", new String(data, 8, 8));
		assertEquals("data", new String(data, 36, 4));
		assertEquals(data.length - 44, java.nio.ByteBuffer.wrap(data, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
	}

	@Test
	public void wakeLockHeldWhileRecording() throws Exception {
		Im.client();
		RecordHelper recorder = ChatCenter.getInstance().startRecording(RuntimeEnvironment.getApplication());
		// Robolectric's ShadowPowerManager keeps the most recently created wake lock, which the
		// test expects to be the one the recording holds.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		recorder.stopRecording();
		assertFalse(lock.isHeld());
		assertEquals(FileCacheUtils.getChatVoicePath(), recorder.getFile().getParent());
	}
}
