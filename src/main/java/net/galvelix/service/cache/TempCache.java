/*
 * Shared holder for request callbacks and their times, both keyed by string, plus counts used
 * while data loads. The maps are concurrent, so entries may be added and removed from different
 * threads. emotionsNum stays null until it is set.
 */
package net.galvelix.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.eb.callback.EBCallBack;

/**
 * 请求回调及加载过程中的计数
 */
public class TempCache {
	private final Map<String, EBCallBack> callBacks = new ConcurrentHashMap<String, EBCallBack>();
	private final Map<String, Long> callBackTimes = new ConcurrentHashMap<String, Long>();
	private Integer emotionsNum;
	private int contactsCount = -1;// 未收到 ab-count 时为 -1

	public Map<String, EBCallBack> getCallBacks() {
		return callBacks;
	}

	public Map<String, Long> getCallBackTimes() {
		return callBackTimes;
	}

	public Integer getEmotionsNum() {
		return emotionsNum;
	}

	public void setEmotionsNum(Integer emotionsNum) {
		this.emotionsNum = emotionsNum;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public void setContactsCount(int contactsCount) {
		this.contactsCount = contactsCount;
	}
}
