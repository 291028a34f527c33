/*
 * Identifies an entered chat by its id, its CM server address and its key. The key can be set but
 * has no getter here.
 */
package net.galvelix.service.entity;

public class ChatInfo {
	private Long chatId;
	private String cm_server;
	private String chatkey;

	public Long getChatId() {
		return chatId;
	}

	public void setChatId(Long chatId) {
		this.chatId = chatId;
	}

	public String getCm_server() {
		return cm_server;
	}

	public void setCm_server(String cm_server) {
		this.cm_server = cm_server;
	}

	public void setChatkey(String chatkey) {
		this.chatkey = chatkey;
	}
}
