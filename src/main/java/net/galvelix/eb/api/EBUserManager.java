/*
 * Sends requests to one UM server and turns its pushes into calls on a UserManagerSignCallBack.
 * Each eb_c_* method builds the named parameter map and passes it to send, which forwards it to
 * the SotpClient. onPush finds the interface method whose name equals the push sign and posts that
 * call to the EbCache handler.
 */
package net.galvelix.eb.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.callback.EBUserManagerSignCallBack;
import net.galvelix.eb.callback.impl.UserManagerSignCallBack;
import net.galvelix.service.cache.EbCache;
import net.galvelix.sotp.SotpClient;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.Log;

import static net.galvelix.sotp.entity.SendData.params;

/**
 * 用户管理：到一个 UM 服务器的请求；以 EBUserManagerSignCallBack 方法命名的推送在主线程交给 UserManagerSignCallBack
 */
public class EBUserManager implements SotpClient.PushHandler {
	private final SotpClient client;
	/**
	 * One handler object per manager; every push from this server is dispatched to it.
	 */
	private final EBUserManagerSignCallBack signCallBack = new UserManagerSignCallBack();

	public EBUserManager(String server) {
		client = new SotpClient(server, this);
	}

	public void send(String sign, Map<String, Object> params, EBCallBack callBack) {
		client.send(sign, params, callBack);
	}

	public void eb_c_call(Long uid, Long toUid, Long depCode, Long existCallId, String fromInfo, int offCall, EBCallBack callBack) {
		send("eb_c_call", params("uid", uid, "to-uid", toUid, "dep-code", depCode, "exist-call-id", existCallId,
				"f-info", fromInfo, "off-call", offCall), callBack);
	}

	public void eb_c_ack(Long uid, Long callId, int ackType, EBCallBack callBack) {
		send("eb_c_ack", params("uid", uid, "call-id", callId, "ack-type", ackType), callBack);
	}

	public void eb_c_enter(Long uid, Long callId, Long depCode, String umKey, EBCallBack callBack) {
		send("eb_c_enter", params("uid", uid, "call-id", callId, "dep-code", depCode, "um-key", umKey), callBack);
	}

	public void eb_c_hangup(Long uid, int type, Long callId, EBCallBack callBack) {
		send("eb_c_hangup", params("uid", uid, "type", type, "call-id", callId), callBack);
	}

	@Override
	public void onPush(final Response res) {
		final Method method;
		try {
			// The method is looked up by the sign with a single Response parameter, so a push
			// signed eb_sign_fu_msg reaches eb_sign_fu_msg(Response). A sign with no matching
			// method is logged and dropped.
			method = EBUserManagerSignCallBack.class.getMethod(res.getSign(), Response.class);
		} catch (NoSuchMethodException e) {
			Log.err("未处理的推送：" + res.getSign());
			return;
		}
		// The reflective call runs on the handler's thread, not the push thread.
		EbCache.getInstance().getHandler().post(new Runnable() {
			public void run() {
				try {
					method.invoke(signCallBack, res);
				} catch (InvocationTargetException e) {
					// A handler exception is rethrown on the handler's thread with the sign as its
					// message and the handler's own exception, not the reflection wrapper, as its
					// cause.
					throw new RuntimeException(res.getSign(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
