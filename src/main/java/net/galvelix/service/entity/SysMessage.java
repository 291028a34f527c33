/*
 * A read-only view of a pushed system message: type, department, sender uid and string content
 * map. It has no setters or constructor arguments, so it is filled by reflection.
 */
package net.galvelix.service.entity;

import java.util.Map;

/**
 * eb_sign_fu_msg 推送的系统消息
 */
public class SysMessage {
	private int msg_type;
	private Long dep_code;
	private Long from_uid;
	private Map<String, String> msg_content;

	public int getMsg_type() {
		return msg_type;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public Long getFrom_uid() {
		return from_uid;
	}

	public Map<String, String> getMsg_content() {
		return msg_content;
	}
}
