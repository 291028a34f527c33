/*
 * Maps system-message kinds to their protocol numbers 1 to 12. The numbers differ from ordinal(),
 * so a received msg-type must be compared with getValue().
 */
package net.galvelix.service.constants;

/**
 * 系统消息类型（eb_sign_fu_msg 的 msg-type）
 */
public enum EB_MSG_TYPE {
	EB_MSG_DELETE_GROUP(1), EB_MSG_EXIT_GROUP(2), EB_MSG_UPDATE_GROUP(3), EB_MSG_REMOVE_GROUP(4),
	EB_MSG_CALL_2_GROUP(5), EB_MSG_USER_ONLINE_INCALL(6), EB_MSG_ONLINE_ANOTHER(7), EB_MSG_USER_HEAD_CHANGE(8),
	EB_MSG_EMOTION_INFO(9), EB_MSG_USER_LINE_STATE(10), EB_MSG_FILE(11), EB_MSG_RICH(12);

	private final int value;

	EB_MSG_TYPE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
