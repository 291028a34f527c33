/*
 * Helpers that read response parameters and build the callback key sign#seq. A request and its
 * reply carry the same sign and seq, so both give the same key.
 */
package net.galvelix.utils;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

public class CallBackUtils {
	/**
	 * Returns null both when there are no parameters and when the name is missing; pvParamExist
	 * tells an absent name apart from a stored null.
	 */
	public static Object getPvValue(Response res, String name) {
		return res.getParams() == null ? null : res.getParams().get(name);
	}

	public static boolean pvParamExist(Response res, String name) {
		return res.getParams() != null && res.getParams().containsKey(name);
	}

	/**
	 * 请求与其应答的回调键相同
	 */
	public static String getCallBackKey(Response res) {
		// For example, sign "x" with seq 7 gives "x#7"; a push has a null seq and gives "x#null".
		return res.getSign() + "#" + res.getSeq();
	}

	public static String getCallBackKey(SendData data) {
		return data.getSign() + "#" + data.getSeq();
	}

	public static String getSignName(Response res) {
		return res.getSign();
	}

	public static String getSignName(SendData data) {
		return data.getSign();
	}
}
