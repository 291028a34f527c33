/*
 * Enterprise code and name, filled by reflection; only the name can be read.
 */
package net.galvelix.service.entity;

public class EnterpriseInfo {
	private Long ent_code;
	private String ent_name;

	public String getEnt_name() {
		return ent_name;
	}
}
