/*
 * Static entry points for the contact book and the user's own profile. Each method hands its
 * arguments and listener to the UserCenter singleton, except queryContact, which uses ChatCenter.
 * Every method returns void, so results can only come back through the listener. Adding, editing
 * and moving a contact all use the same addOrUpdateContact call and differ only in which positions
 * are filled and which are left null.
 */
package net.galvelix.service;

import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.listener.DelContactListener;
import net.galvelix.service.listener.EditContactListener;
import net.galvelix.service.listener.EditInfoListener;
import net.galvelix.service.listener.QueryContactListener;
import net.galvelix.service.listener.RegisterListener;

/**
 * 通讯录及个人信息操作的静态方法
 */
public class EntboostUM {
	/**
	 * 查询通讯录联系人信息
	 * @param account
	 * @param listener
	 */
	public static void queryContact(String account,QueryContactListener listener) {
		// This is the only method routed through ChatCenter; all the others go to UserCenter.
		ChatCenter.getInstance().queryContact(account, listener);
	}

	/**
	 * 通过app_id进行email注册
	 */
	public static void emailRegister(String app_id, String apppwd, String email, String sPwd,
									 final RegisterListener  listener){
		// The email goes in the third position and the password in the fifth. The fourth, sixth
		// and seventh positions are passed as null.
		UserCenter.getInstance().register(app_id, apppwd, email, null, sPwd, null, null, listener);
	}


	/**
	 * 设置个人描述信息
	 * @param sNewDescription 个人描述信息
	 * @param listener
	 */
	public static void setDescription(String sNewDescription,EditInfoListener listener) {
		UserCenter.getInstance().setDescription(sNewDescription,listener);
	}

	/**
	 * 修改个人信息
	 *
	 * @param sNewUserName 昵称
	 * @param sNewDescription 描述
	 * @param listener
	 */
	public static void editUserInfo(String sNewUserName, String sNewDescription,EditInfoListener listener) {
		UserCenter.getInstance().updatePersonInfo(sNewUserName, sNewDescription,listener);
	}

	/**
	 * 修改用户昵称
	 *
	 * @param sNewUserName
	 * @param listener
	 */
	public static void changeUserName(String sNewUserName,EditInfoListener listener) {
		UserCenter.getInstance().changeUserName(sNewUserName,listener);
	}

	/**
	 * 修改密码
	 *
	 * @param sNewPassword
	 * @param listener
	 */
	public static void changePassword(String sNewPassword,EditInfoListener listener) {
		UserCenter.getInstance().changePassword(sNewPassword,listener);
	}

	/**
	 * 添加联系人
	 * @param contact
	 * @param group
	 */
	public static void addContact(String contact,String group, EditContactListener callBack) {
		// Only the account and the group are filled. The ten positions between them and the
		// callback are all null.
		UserCenter.getInstance().addOrUpdateContact(contact, group ,null, null, null, null, null, null, null, null, null, null, callBack);
	}

	public static void addContact(CardInfo card, EditContactListener callBack) {
		// card must not be null, because its getters are called directly. The group is always the
		// fixed ungrouped label, and getNa, getEm, getEn and getTel fill the third, fifth, eighth
		// and eleventh positions.
		UserCenter.getInstance().addOrUpdateContact(card.getAccount(), "未分组", card.getNa(), null, card.getEm(), null, null, card.getEn(), null, null, card.getTel(), null, callBack);
	}

	/**
	 * 编辑联系人
	 */
	public static void editContact(String contact, String name, String description, EditContactListener callBack) {
		// The group is null here, while add and move always pass one. The name goes in the third
		// position and the description in the seventh.
		UserCenter.getInstance().addOrUpdateContact(contact, null ,name, null, null, null, description, null, null, null, null, null, callBack);
	}

	/**
	 * 删除联系人
	 * @param contact
	 */
	public static void delContact(String contact,DelContactListener callBack) {
		// Deletion is the only contact change that does not go through addOrUpdateContact, and it
		// reports through DelContactListener instead.
		UserCenter.getInstance().delContact(contact,callBack);
	}
	/**
	 * 移动联系人
	 * @param contact
	 * @param newGroup
	 */
	public static void moveContact(String contact, String newGroup, EditContactListener callBack) {
		// This is the same call as the two-argument addContact, with the new group in the group
		// position.
		UserCenter.getInstance().addOrUpdateContact(contact, newGroup ,null, null, null, null, null, null, null, null, null, null, callBack);
	}
}
