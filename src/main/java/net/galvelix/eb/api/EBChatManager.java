/*
 * Sends chat requests to one CM server and turns its eb_cm_msg pushes into stored messages. send
 * saves the outgoing ChatRoomRichMsg and then issues eb_cm_msg, updating msg-id or status from the
 * reply. onPush builds a message from the push and writes any media to files. It then, on the
 * EbCache handler, adds the message to the chat cache and dynamic news, saves it and posts it on.
 * Both paths use UserCenter's current uid: it names the database and owns one-to-one messages.
 */
package net.galvelix.eb.api;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.Map;

import android.os.Handler;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.sotp.SotpClient;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import static net.galvelix.sotp.entity.SendData.params;

/**
 * 会话管理：到一个 CM 服务器的请求；推送来的聊天消息（eb_cm_msg）在此接收
 */
public class EBChatManager implements SotpClient.PushHandler {
	private final SotpClient client;

	public EBChatManager(String server) {
		// Passing this makes the manager the client's push handler, so onPush sees every push from
		// this CM server.
		client = new SotpClient(server, this);
	}

	public void eb_cm_enter(int logonType, Long uid, Long depCode, Long offUser, Long callId, Long cmId, String cmKey, EBCallBack callBack) {
		client.send("eb_cm_enter", params("logon-type", logonType, "uid", uid, "dep-code", depCode, "off-uid", offUser,
				"call-id", callId, "chat-id", cmId, "cm-key", cmKey), callBack);
	}

	/**
	 * 发送一条消息并存入本地数据库；图片消息经 PicSendQueue 发出
	 */
	public void send(Long uid, Long to, int privateFlag, Long chatId, Map<String, Object> formatSend, final ChatRoomRichMsg msg) {
		msg.setSender(uid);
		// The message is saved before the request, so it is stored even if sending fails. The
		// callbacks below change only the in-memory msg.
		save(msg);
		final Map<String, Object> params = params("uid", uid, "to-uid", to, "private", privateFlag, "chat-id", chatId, "content", formatSend);
		final EBCallBack callBack = new EBCallBack() {
			public void success(Response res) {
				msg.setMsgId((Long) CallBackUtils.getPvValue(res, "msg-id"));
			}

			public void failure(Response res) {
				// Failure, timeout and send failure all set status 3.
				msg.setStatus(3);
			}

			public void overTime() {
				msg.setStatus(3);
			}

			public void sendFailure() {
				msg.setStatus(3);
			}
		};
		Runnable write = new Runnable() {
			public void run() {
				client.send("eb_cm_msg", params, callBack);
			}
		};
		// Picture messages are queued so they go out one after another on the PicSendQueue worker
		// thread. Other messages are sent on the caller's thread.
		if (msg.getPicPath() != null) {
			PicSendQueue.getInstance().add(write);
		} else {
			write.run();
		}
	}

	public void eb_cm_mack(Long uid, Long chatId, String fileName, Long msgId, int ackType, EBCallBack callBack) {
		client.send("eb_cm_mack", params("uid", uid, "chat-id", chatId, "file-name", fileName, "msg-id", msgId, "ack-type", ackType), callBack);
	}

	public void eb_cm_res_load(Long resId, EBCallBack callBack) {
		client.send("eb_cm_res_load", params("res-id", resId), callBack);
	}

	/**
	 * 收到的聊天消息：图片和语音存为本地文件，消息存入会话缓存（单聊按发送方、群聊按群组）、动态消息（未读）和本地数据库，再通知 onReceiveUserMessage
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onPush(Response res) {
		// Only chat-message pushes are handled; any other sign is ignored.
		if (!"eb_cm_msg".equals(res.getSign())) {
			return;
		}
		final Long from = (Long) CallBackUtils.getPvValue(res, "from_uid");
		final Long dep = (Long) CallBackUtils.getPvValue(res, "dep-code");
		Long msgId = (Long) CallBackUtils.getPvValue(res, "msg-id");
		Map<String, Object> content = (Map<String, Object>) CallBackUtils.getPvValue(res, "content");
		// A message with a dep-code is owned by that group and gets chat type 1. Otherwise it is
		// owned by the logged-on user and gets type 0.
		final ChatRoomRichMsg msg = new ChatRoomRichMsg(dep != null ? dep : UserCenter.getInstance().getUserid());
		msg.setSender(from);
		msg.setChatType(dep != null ? 1 : 0);
		msg.setMsgId(msgId);
		msg.setText((String) content.get("text"));
		// Prefixing msg-id keeps same-named files from different messages apart: for example,
		// msg-id 42 and name a.jpg give 42_a.jpg.
		String name = msgId + "_" + content.get("name");
		// A picture takes precedence over voice when both are present. The file is written on the
		// push thread, before the handler post.
		if (content.get("pic") != null) {
			msg.setPicPath(FileCacheUtils.writeFile(FileCacheUtils.getChatPicPath(), name, (byte[]) content.get("pic")));
		} else if (content.get("voice") != null) {
			msg.setVoicePath(FileCacheUtils.writeFile(FileCacheUtils.getChatVoicePath(), name, (byte[]) content.get("voice")));
		}
		final Handler handler = EbCache.getInstance().getHandler();
		handler.post(new Runnable() {
			public void run() {
				// The conversation key is the group for group messages and the sender otherwise.
				// The same key is used for the chat cache and the dynamic-news entry.
				Long key = dep != null ? dep : from;
				EbCache.getInstance().getChatCache().addChatMsgs(key, msg);
				SysDataCache data = EbCache.getInstance().getSysDataCache();
				DynamicNews news = new DynamicNews(key);
				news.init(data.getName(key), msg.getTipHtml(), msg.getMsgTime(), msg.getChatType());
				news.noRead();
				data.addDynamicNews(news);
				save(msg);
				// The message goes to the same handler with what 6 and the message as obj, after
				// it is cached and saved.
				handler.obtainMessage(6, msg).sendToTarget();
			}
		});
	}

	private static void save(ChatRoomRichMsg msg) {
		try {
			// The database is per user: its name is entboostDB followed by the current uid.
			DbUtils.create(EbCache.getInstance().getContext(), "entboostDB" + UserCenter.getInstance().getUserid()).save(msg);
		} catch (DbException e) {
			LogUtils.e("保存聊天记录失败！", e);
		}
	}
}
