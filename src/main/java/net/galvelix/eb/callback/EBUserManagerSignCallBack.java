/*
 * Method names must equal the push signs exactly, because EBUserManager finds them by reflection.
 * Renaming one stops that push from being delivered.
 */
package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * UM 服务器推送的处理，方法名即推送的 sign
 */
public interface EBUserManagerSignCallBack {
	void eb_sign_fc_call(Response res);

	void eb_sign_fc_ack(Response res);

	void eb_sign_fc_hangup(Response res);

	void eb_sign_fent_info(Response res);

	void eb_sign_fdep_info(Response res);

	void eb_sign_femp_info(Response res);

	void eb_sign_fu_msg(Response res);

	void eb_ab_load(Response res);
}
