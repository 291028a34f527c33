/*
 * Registration result callbacks: the new uid, or failure with a message.
 */
package net.galvelix.service.listener;

public interface RegisterListener {
	void onRegisterSuccess(Long uid);

	void onFailure(String errMsg);
}
