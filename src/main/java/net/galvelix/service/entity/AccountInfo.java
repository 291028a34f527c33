/*
 * Holds the logged-on user's uid, account, UM address, logon type and setting bits. There are no
 * setters, so the fields are filled by reflection, as EntityUtils.getObject does from response
 * parameters whose names match these field names.
 */
package net.galvelix.service.entity;

/**
 * 登录用户信息，由 LC 登录应答生成
 */
public class AccountInfo {
	private Long uid;
	private String account;
	private String address;// UM 服务器 host:port
	private int logon_type;
	private int setting;// EB_SETTING_VALUE 位

	public Long getUid() {
		return uid;
	}

	public String getAccount() {
		return account;
	}

	public String getAddress() {
		return address;
	}

	public int getLogon_type() {
		return logon_type;
	}

	public int getSetting() {
		return setting;
	}
}
