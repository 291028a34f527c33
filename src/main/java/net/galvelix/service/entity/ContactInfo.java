/*
 * An address-book contact. Only con_uid has a setter, so the other fields come in by reflection
 * from parameters with the same names.
 */
package net.galvelix.service.entity;

/**
 * 通讯录联系人，由 eb_ab_load 推送生成
 */
public class ContactInfo {
	private String contact;// 联系人帐号
	private Long con_uid;
	private String group;
	private String name;
	private String phone;
	private String email;
	private String address;
	private String description;
	private String company;
	private String job_title;
	private String fax;
	private String tel;
	private String url;

	public String getContact() {
		return contact;
	}

	public Long getCon_uid() {
		return con_uid;
	}

	public void setCon_uid(Long con_uid) {
		this.con_uid = con_uid;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
