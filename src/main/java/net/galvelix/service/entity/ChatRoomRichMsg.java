/*
 * One chat message (text, picture or voice) with its sender, target, chat type and status. It
 * builds both the short preview for the news list and the map that is sent. In both getTipHtml and
 * getFormatSend, a picture path wins over a voice path, and a voice path wins over text.
 */
package net.galvelix.service.entity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * 一条聊天消息。本地数据库按字段存储（sender、toUid、chatType、msgTime 等列）
 */
public class ChatRoomRichMsg {
	private Long sender;
	private Long toUid;
	private int chatType;// 0 单聊 1 群聊
	/**
	 * Stamped when the object is created and has no setter here, so a message keeps its creation
	 * time unless reflection changes it.
	 */
	private Long msgTime = System.currentTimeMillis();
	private Long msgId;
	private String text;
	private String picPath;
	private String voicePath;
	private int status;// 3 发送失败

	public ChatRoomRichMsg() {
	}

	public ChatRoomRichMsg(Long to) {
		this.toUid = to;
	}

	public Long getSender() {
		return sender;
	}

	public void setSender(Long sender) {
		this.sender = sender;
	}

	public Long getToUid() {
		return toUid;
	}

	public void setToUid(Long toUid) {
		this.toUid = toUid;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public Long getMsgTime() {
		return msgTime;
	}

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getVoicePath() {
		return voicePath;
	}

	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 动态消息列表中显示的简短内容
	 */
	public String getTipHtml() {
		if (picPath != null) {
			return "[图片]";
		}
		if (voicePath != null) {
			return "[语音]";
		}
		return text;
	}

	/**
	 * 发送格式：文字，或图片、语音文件的名称和字节
	 */
	public HashMap<String, Object> getFormatSend() {
		// For example, picPath ".../p.png" gives {pic: file bytes, name: "p.png"}. With neither
		// path set the result is {text: text}, even when text is null.
		HashMap<String, Object> content = new HashMap<String, Object>();
		String path = picPath != null ? picPath : voicePath;
		if (path == null) {
			content.put("text", text);
			return content;
		}
		try {
			content.put(picPath != null ? "pic" : "voice", Files.readAllBytes(new File(path).toPath()));
			content.put("name", new File(path).getName());
		} catch (IOException e) {
			status = 3;
		}
		return content;
	}
}
