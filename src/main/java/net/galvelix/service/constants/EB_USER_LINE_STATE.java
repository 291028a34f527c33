/*
 * Maps a user's online state to the integer used for it: 0 for offline, 1 for online.
 */
package net.galvelix.service.constants;

/**
 * 用户在线状态
 */
public enum EB_USER_LINE_STATE {
	EB_LINE_STATE_OFFLINE(0), EB_LINE_STATE_ONLINE(1);

	private final int value;

	EB_USER_LINE_STATE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
