/*
 * A resource described by a system message. Its fields are set one by one and only cmServer and
 * res_id have getters, so those two are what other code can read back for locating the download.
 */
package net.galvelix.service.entity;

/**
 * 表情等资源，由 EMOTION_INFO 系统消息生成，从其 CM 服务器下载
 */
public class Resource {
	private String cmAppname;
	private String cmServer;
	private Long ent_code;
	private Integer index;
	private String phrase;
	private Long res_id;
	private Integer res_type;
	private Integer type;

	public void setCmAppname(String cmAppname) {
		this.cmAppname = cmAppname;
	}

	public String getCmServer() {
		return cmServer;
	}

	public void setCmServer(String cmServer) {
		this.cmServer = cmServer;
	}

	public void setEnt_code(Long ent_code) {
		this.ent_code = ent_code;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public Long getRes_id() {
		return res_id;
	}

	public void setRes_id(Long res_id) {
		this.res_id = res_id;
	}

	public void setRes_type(Integer res_type) {
		this.res_type = res_type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
