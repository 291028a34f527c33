/*
 * Callbacks for an outgoing user call: dialling has started, the callee is alerted (with its uid
 * and the call id), or the call failed with a message.
 */
package net.galvelix.service.listener;

public interface CallUserListener {
	void onCalling();

	void onCallAlerting(Long uid, Long callid);

	void onFailure(String errMsg);
}
