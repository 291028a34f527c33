/*
 * A department or personal group, filled by reflection. ownType starts at -1 and changes only
 * through setOwnType, so no group counts as having the user as a member (0) until a caller sets
 * it.
 */
package net.galvelix.service.entity;

/**
 * 部门（ent_code 非 0）或个人群组（ent_code 为 0）
 */
public class GroupInfo {
	private Long dep_code;
	private String dep_name;
	private Long ent_code;
	private int ownType = -1;// 0: 自己是成员

	public Long getDep_code() {
		return dep_code;
	}

	public String getDep_name() {
		return dep_name;
	}

	public Long getEnt_code() {
		return ent_code;
	}

	public int getOwnType() {
		return ownType;
	}

	public void setOwnType(int ownType) {
		this.ownType = ownType;
	}
}
