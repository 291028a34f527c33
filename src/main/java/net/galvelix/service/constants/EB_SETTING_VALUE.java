/*
 * Each setting is a distinct bit, so a settings word combines them with OR and tests one with AND.
 * For example, 0x04 | 0x08 = 0x0C holds EB_SETTING_ENABLE_USER_CALL and
 * EB_SETTING_AUTO_USER_ACCEPT.
 */
package net.galvelix.service.constants;

/**
 * 用户设置位，每项一位
 */
public enum EB_SETTING_VALUE {
	EB_SETTING_ENABLE_OUTENT_CALL(0x01), EB_SETTING_AUTO_OUTENT_ACCEPT(0x02),
	EB_SETTING_ENABLE_USER_CALL(0x04), EB_SETTING_AUTO_USER_ACCEPT(0x08),
	EB_SETTING_ENABLE_VISITOR_CALL(0x10), EB_SETTING_AUTO_VISITOR_ACCEPT(0x20),
	EB_SETTING_AUTO_CONTACT_ACCEPT(0x40);

	private final int value;

	EB_SETTING_VALUE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
