/*
 * Callback for one request. Only success must be implemented, so a lambda can serve as a callback;
 * the other three outcomes are ignored unless overridden.
 */
package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * 请求的回调；除 success 外默认不做处理
 */
public interface EBCallBack {
	void success(Response res);

	default void failure(Response res) {
	}

	default void overTime() {
	}

	default void sendFailure() {
	}
}
