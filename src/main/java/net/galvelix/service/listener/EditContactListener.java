/*
 * Result callbacks for editing a contact: success, or failure with an error message.
 */
package net.galvelix.service.listener;

public interface EditContactListener {
	void onEditContactSuccess();

	void onFailure(String errMsg);
}
