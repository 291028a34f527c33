/*
 * Pairs each server status code with a display message. UserCenter uses the static lookup to turn
 * a failure code into the string its listeners receive, and uses the constants 20 and 21 for local
 * timeouts and send failures.
 */
package net.galvelix.service.constants;

/**
 * 服务端返回的状态码；负数为系统码（如 -117 服务停止）
 */
public enum EB_STATE_CODE {
	EB_STATE_OK(0, "成功"),
	EB_STATE_ERROR(1, "未知错误"),
	EB_STATE_PARAMETER_ERROR(2, "参数错误"),
	EB_STATE_APPID_KEY_ERROR(3, "APP_ID或APP密码错误"),
	EB_STATE_ACCOUNT_ALREADY_EXIST(4, "帐号已经存在"),
	EB_STATE_ACCOUNT_NOT_EXIST(5, "帐号不存在"),
	EB_STATE_UNAUTH_ERROR(6, "密码错误"),
	EB_STATE_NOT_AUTH_ERROR(7, "没有登录或会话已失效"),
	EB_STATE_USER_OFFLINE(8, "用户不在线"),
	EB_STATE_CONTACT_NOT_EXIST(9, "联系人不存在"),
	EB_STATE_NOT_MEMBER_ERROR(10, "不是该群组成员"),
	EB_STATE_CALL_NOT_EXIST(11, "会话不存在或已结束"),
	EB_STATE_RES_NOT_EXIST(12, "资源不存在"),
	EB_STATE_OVERTIME(20, "请求超时"),
	EB_STATE_SENDFAILURE(21, "网络错误，请求发送失败"),
	EB_STATE_SERVICE_STOP(-117, "服务已停止");

	private final int value;
	private final String message;

	EB_STATE_CODE(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}

	public static String getMessage(int code) {
		// Searches by value, not ordinal. A code with no constant gives the unknown-error message
		// with the code appended, so 99 becomes 未知错误(99).
		for (EB_STATE_CODE c : values()) {
			if (c.value == code) {
				return c.message;
			}
		}
		return EB_STATE_ERROR.message + "(" + code + ")";
	}
}
