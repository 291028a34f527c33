/*
 * One entry per sender in the news list, keyed by a user or group id, or by SENDERKEY_CALL for
 * call requests. init overwrites the shown fields, and noRead counts unread messages until
 * setNoReadNum resets the count.
 */
package net.galvelix.service.entity;

/**
 * 动态消息列表中的一项，每个发送方（用户、群组或会话请求）一项
 */
public class DynamicNews {
	/** 会话请求的发送方键 */
	public static final Long SENDERKEY_CALL = -1L;

	private Long sender;
	private String title;
	private String content;
	private long time;
	private int type;// 0 个人 1 群组 2 会话请求
	private int noReadNum;

	public DynamicNews(Long sender) {
		this.sender = sender;
	}

	/**
	 * Leaves noReadNum untouched, so refreshing an entry with a newer message keeps its unread
	 * count.
	 */
	public void init(String title, String content, long time, int type) {
		this.title = title;
		this.content = content;
		this.time = time;
		this.type = type;
	}

	public void noRead() {
		noReadNum++;
	}

	public Long getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public int getNoReadNum() {
		return noReadNum;
	}

	public void setNoReadNum(int noReadNum) {
		this.noReadNum = noReadNum;
	}
}
