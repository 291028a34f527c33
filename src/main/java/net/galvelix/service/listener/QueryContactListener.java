/*
 * Result callbacks for a contact query: the found uid, or failure with a message.
 */
package net.galvelix.service.listener;

public interface QueryContactListener {
	void onQuerySuccess(Long uid);

	void onFailure(String errMsg);
}
