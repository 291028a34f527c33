/*
 * A mutable record of one call. It names the callee by uid or account, and holds the call id, a
 * group's dep_code and the UM server address. Once a chat is entered, it also carries that chat's
 * ChatInfo.
 */
package net.galvelix.service.entity;

public class CallInfo {
	private Long callTo;
	private String callTo_account;
	private Long callid;
	private Long dep_code;
	private String umServer;
	/**
	 * Null until setChatInfo is called, so a call that has not entered a chat has no chat id or CM
	 * server here.
	 */
	private ChatInfo chatInfo;

	public Long getCallTo() {
		return callTo;
	}

	public void setCallTo(Long callTo) {
		this.callTo = callTo;
	}

	public String getCallTo_account() {
		return callTo_account;
	}

	public void setCallTo_account(String callTo_account) {
		this.callTo_account = callTo_account;
	}

	public Long getCallid() {
		return callid;
	}

	public void setCallid(Long callid) {
		this.callid = callid;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public void setDep_code(Long dep_code) {
		this.dep_code = dep_code;
	}

	public String getUmServer() {
		return umServer;
	}

	public void setUmServer(String umServer) {
		this.umServer = umServer;
	}

	public ChatInfo getChatInfo() {
		return chatInfo;
	}

	public void setChatInfo(ChatInfo chatInfo) {
		this.chatInfo = chatInfo;
	}
}
