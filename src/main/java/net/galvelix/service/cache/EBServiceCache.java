/*
 * Keeps one LC client, one user manager and one chat manager per server address, creating each on
 * first use. computeIfAbsent on a ConcurrentHashMap gives concurrent callers the same instance.
 */
package net.galvelix.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.eb.api.EBChatManager;
import net.galvelix.eb.api.EBUserManager;
import net.galvelix.sotp.SotpClient;

/**
 * 每个服务器地址一个 LC 连接、用户管理和会话管理
 */
public class EBServiceCache {
	private final Map<String, SotpClient> lcClients = new ConcurrentHashMap<String, SotpClient>();
	private final Map<String, EBUserManager> userManagers = new ConcurrentHashMap<String, EBUserManager>();
	private final Map<String, EBChatManager> chatManagers = new ConcurrentHashMap<String, EBChatManager>();

	public SotpClient getLCClient(String server) {
		// LC clients get no push handler, unlike the managers, which pass themselves to their
		// SotpClient.
		return lcClients.computeIfAbsent(server, s -> new SotpClient(s, null));
	}

	public EBUserManager getEBUserManager(String server) {
		return userManagers.computeIfAbsent(server, EBUserManager::new);
	}

	public EBChatManager getEBChatManager(String server) {
		return chatManagers.computeIfAbsent(server, EBChatManager::new);
	}
}
