/*
 * An immutable, serialisable request. sign names the call, SotpClient assigns seq from its
 * process-wide counter, and params is usually built with params().
 */
package net.galvelix.sotp.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个请求：sign 为请求名，seq 为序号
 */
public class SendData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String sign;
	private final long seq;
	private final Map<String, Object> params;

	public SendData(String sign, long seq, Map<String, Object> params) {
		this.sign = sign;
		this.seq = seq;
		this.params = params;
	}

	/**
	 * 由 名称, 值, 名称, 值 ... 生成参数，值为 null 的不加入
	 */
	public static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				params.put((String) nameValues[i], nameValues[i + 1]);
			}
		}
		return params;
	}

	public String getSign() {
		return sign;
	}

	public long getSeq() {
		return seq;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
