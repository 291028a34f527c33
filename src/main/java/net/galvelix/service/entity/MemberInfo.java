/*
 * One group member with department, uid, account, name, online state and UM server. Only state has
 * a setter, so presence changes are made through setState, while the rest comes in by reflection.
 */
package net.galvelix.service.entity;

public class MemberInfo {
	private Long dep_code;
	private Long emp_uid;
	private String emp_account;
	private String user_name;
	private int state;// EB_USER_LINE_STATE
	private String um_server;

	public Long getDep_code() {
		return dep_code;
	}

	public Long getEmp_uid() {
		return emp_uid;
	}

	public String getEmp_account() {
		return emp_account;
	}

	public String getUser_name() {
		return user_name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUm_server() {
		return um_server;
	}
}
