/*
 * Singleton that registers and logs users on through the LC server, and sends profile and
 * contact-book edits to the user's own UM server. The public methods adapt results with reply,
 * which turns EBCallBack outcomes into an ok action or a failure message for the listener. Logon
 * must succeed first. It stores the AccountInfo in SysDataCache, and umRequest reads the UM
 * address and uid from there, failing at once if no user is stored.
 */
package net.galvelix.service.api;

import java.util.Map;
import java.util.function.Consumer;

import net.galvelix.eb.api.DownLoadQueue;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.listener.DelContactListener;
import net.galvelix.service.listener.EditContactListener;
import net.galvelix.service.listener.EditInfoListener;
import net.galvelix.service.listener.LogonListener;
import net.galvelix.service.listener.RegisterListener;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import static net.galvelix.sotp.entity.SendData.params;

/**
 * 注册、登录，以及到用户 UM 服务器的个人信息和通讯录请求
 */
public class UserCenter extends BasicService {
	/**
	 * Created eagerly; the private constructor makes getInstance the only source of an instance.
	 */
	private static UserCenter mInstance = new UserCenter();

	private UserCenter() {
	}

	public static UserCenter getInstance() {
		return mInstance;
	}

	public AccountInfo getUser() {
		return getSysDataCache().getUser();
	}

	public Long getUserid() {
		AccountInfo user = getUser();
		// Returns null before logon. EBChatManager uses this value to name the per-user database.
		return user == null ? null : user.getUid();
	}

	/**
	 * 应答成功交给 ok，失败、超时和发送失败以 EB_STATE_CODE 的信息交给 fail
	 */
	private static EBCallBack reply(final Consumer<Response> ok, final Consumer<String> fail) {
		return new EBCallBack() {
			public void success(Response res) {
				ok.accept(res);
			}

			public void failure(Response res) {
				// Server failures are translated through EB_STATE_CODE, while timeouts and send
				// failures use fixed messages. In every case fail receives a string, never a
				// Response.
				fail.accept(EB_STATE_CODE.getMessage(res.getCode()));
			}

			public void overTime() {
				fail.accept(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
			}

			public void sendFailure() {
				fail.accept(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			}
		};
	}

	public void register(String appId, String appPwd, String account, String userName, String pwd, String entName,
			String description, final RegisterListener listener) {
		// Registration goes only to LC; on success the listener gets the new uid from the
		// response's uid value.
		lcRequest("eb_lc_register", params("app-id", appId, "app-pwd", appPwd, "account", account, "user-name", userName,
				"pwd", pwd, "ent-name", entName, "description", description),
				reply(res -> listener.onRegisterSuccess((Long) CallBackUtils.getPvValue(res, "uid")), listener::onFailure));
	}

	/**
	 * 向 LC 登录，再通知自己的 UM 服务器上线；之后 UM 服务器推送组织、联系人和离线消息
	 */
	public void logon(String account, String pwd, final LogonListener listener) {
		// Logon has two steps. First the LC response becomes an AccountInfo and is cached. Then
		// eb_um_online is sent to the UM server at the user's address. onLogonSuccess fires only
		// after the second reply, and a failure at either step reaches onFailure.
		lcRequest("eb_lc_logon", params("account", account, "pwd", pwd), reply(res -> {
			final AccountInfo user = (AccountInfo) EntityUtils.getObject(res, AccountInfo.class);
			// The user is cached before the UM step, so it stays stored even if going online
			// fails.
			getSysDataCache().setUser(user);
			getEBServiceCache().getEBUserManager(user.getAddress()).send("eb_um_online",
					params("uid", user.getUid(), "logon-type", user.getLogon_type()),
					reply(r -> listener.onLogonSuccess(user), listener::onFailure));
		}, listener::onFailure));
	}

	/**
	 * 到自己 UM 服务器的请求，带上 uid
	 */
	private void umRequest(String sign, Map<String, Object> params, Consumer<Response> ok, Consumer<String> fail) {
		AccountInfo user = getUser();
		if (user == null) {
			fail.accept("必须先登录！");
			return;
		}
		// Adds uid to the map the caller built, so callers do not pass it. Each request goes to
		// the manager for the user's UM address.
		params.put("uid", user.getUid());
		getEBServiceCache().getEBUserManager(user.getAddress()).send(sign, params, reply(ok, fail));
	}

	public void setDescription(String description, final EditInfoListener listener) {
		// setDescription, updatePersonInfo, changeUserName and changePassword all send eb_um_edit
		// and differ only in which fields they include.
		umRequest("eb_um_edit", params("description", description), res -> listener.onEditInfoSuccess(), listener::onFailure);
	}

	public void updatePersonInfo(String userName, String description, final EditInfoListener listener) {
		umRequest("eb_um_edit", params("user-name", userName, "description", description), res -> listener.onEditInfoSuccess(),
				listener::onFailure);
	}

	public void changeUserName(String userName, final EditInfoListener listener) {
		umRequest("eb_um_edit", params("user-name", userName), res -> listener.onEditInfoSuccess(), listener::onFailure);
	}

	public void changePassword(String pwd, final EditInfoListener listener) {
		umRequest("eb_um_edit", params("pwd", pwd), res -> listener.onEditInfoSuccess(), listener::onFailure);
	}

	/**
	 * 新联系人须给出分组；已有的联系人只改给出（非 null）的项
	 */
	public void addOrUpdateContact(String contact, String group, String name, String phone, String email, String address,
			String description, String company, String job_title, String fax, String tel, String url,
			final EditContactListener listener) {
		umRequest("eb_ab_edit", params("contact", contact, "group", group, "name", name, "phone", phone, "email", email,
				"address", address, "description", description, "company", company, "job_title", job_title, "fax", fax,
				"tel", tel, "url", url), res -> listener.onEditContactSuccess(), listener::onFailure);
	}

	public void delContact(String contact, final DelContactListener listener) {
		umRequest("eb_ab_del", params("contact", contact), res -> listener.onDelContactSuccess(), listener::onFailure);
	}

	/**
	 * 经 DownLoadQueue 从资源的 CM 服务器下载，存为资源目录下以 res_id 命名的文件
	 */
	public void loadResource(final Resource resource) {
		// EBCallBack has one abstract method, so the inner lambda is its success handler. Failures
		// fall through to the empty defaults and no file is written. The queue worker only issues
		// the request; the callback writes the file.
		DownLoadQueue.getInstance().add(() -> getEBServiceCache().getEBChatManager(resource.getCmServer()).eb_cm_res_load(
				resource.getRes_id(), res -> FileCacheUtils.writeFile(FileCacheUtils.getResourcePath(),
						String.valueOf(resource.getRes_id()), (byte[]) CallBackUtils.getPvValue(res, "data"))));
	}
}
