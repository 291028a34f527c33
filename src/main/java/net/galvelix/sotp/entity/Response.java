/*
 * An immutable, serialisable message read from the server. A non-null seq ties it to the request
 * with the same sign and seq, and a null seq marks a push. SotpClient treats a negative code as an
 * error.
 */
package net.galvelix.sotp.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 应答（seq 为所应答请求的序号）或推送（seq 为 null）
 */
public class Response implements Serializable {
	/**
	 * Both ends must have this same class and id, or readObject fails.
	 */
	private static final long serialVersionUID = 1L;

	private final String sign;
	private final Long seq;
	private final int code;
	private final Map<String, Object> params;

	public Response(String sign, Long seq, int code, Map<String, Object> params) {
		this.sign = sign;
		this.seq = seq;
		this.code = code;
		this.params = params;
	}

	public String getSign() {
		return sign;
	}

	public Long getSeq() {
		return seq;
	}

	public int getCode() {
		return code;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
