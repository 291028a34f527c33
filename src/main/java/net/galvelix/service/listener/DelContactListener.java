/*
 * Result callbacks for deleting a contact: success, or failure with an error message.
 */
package net.galvelix.service.listener;

public interface DelContactListener {
	void onDelContactSuccess();

	void onFailure(String errMsg);
}
