/*
 * Base class that reaches the shared EbCache caches and sends requests to the LC server. lcRequest
 * gets or creates the SotpClient for the current LC address from EBServiceCache, so all requests
 * to one address share a client.
 */
package net.galvelix.service.api;

import java.util.Map;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EBServiceCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;

import static net.galvelix.sotp.entity.SendData.params;

/**
 * ChatCenter 与 UserCenter 共用：缓存，以及到 LC（登录中心）服务器的请求
 */
public class BasicService {
	/**
	 * Static, so one LC address is shared by UserCenter and every other subclass.
	 */
	private static String lcServer;

	/**
	 * LC 服务器地址 host:port，应用在注册或登录之前设置
	 */
	public static void setLCServer(String address) {
		lcServer = address;
	}

	public SysDataCache getSysDataCache() {
		return EbCache.getInstance().getSysDataCache();
	}

	public ChatCache getChatCache() {
		return EbCache.getInstance().getChatCache();
	}

	public EBServiceCache getEBServiceCache() {
		return EbCache.getInstance().getEbServiceCache();
	}

	protected void lcRequest(String sign, Map<String, Object> params, EBCallBack callBack) {
		// The address must be set first: a null key makes the ConcurrentHashMap lookup in
		// EBServiceCache throw NullPointerException.
		getEBServiceCache().getLCClient(lcServer).send(sign, params, callBack);
	}

	/**
	 * 查询用户（帐号或 uid 文本）的 UM 服务器，应答 uid、um-server；用户离线时以 EB_STATE_USER_OFFLINE 失败，仍带两者
	 */
	public void l_query_userUMServer(String account, EBCallBack callBack) {
		lcRequest("eb_lc_query_user", params("account", account), callBack);
	}

	/**
	 * 查询群组的 UM 服务器，应答 um-server、um-key
	 */
	public void l_query_depUMServer(Long groupid, EBCallBack callBack) {
		lcRequest("eb_lc_query_dep", params("dep-code", groupid), callBack);
	}
}
