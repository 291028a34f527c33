/*
 * Result callbacks for editing the user's own info: success, or failure with a message.
 */
package net.galvelix.service.listener;

public interface EditInfoListener {
	void onEditInfoSuccess();

	void onFailure(String errMsg);
}
