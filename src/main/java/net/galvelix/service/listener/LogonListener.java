/*
 * Logon result callbacks: success with the filled AccountInfo, or failure with a message.
 */
package net.galvelix.service.listener;

import net.galvelix.service.entity.AccountInfo;

public interface LogonListener {
	void onLogonSuccess(AccountInfo user);

	void onFailure(String errMsg);
}
