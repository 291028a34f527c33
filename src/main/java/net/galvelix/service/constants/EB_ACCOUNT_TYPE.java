package net.galvelix.service.constants;

/**
 * 帐号类型，按 ordinal() 比较（名片 f-info 中的 t）
 */
public enum EB_ACCOUNT_TYPE {
	EB_ACCOUNT_TYPE_IN_ENT, EB_ACCOUNT_TYPE_OUT_ENT, EB_ACCOUNT_TYPE_USER, EB_ACCOUNT_TYPE_VISITOR
}
