/*
 * Stand-in for the IM server, which is not to be had: one plain-Java program (no Android) that plays
 * the LC (logon centre), UM (user manager) and CM (chat manager) servers at one host:port, speaking
 * the library's own SendData and Response over object streams. Its state is in memory, seeded from a
 * small text file (see seed.txt beside it). A one-to-one call that ends without a chat ends on both
 * sides: after a reject the callee gets eb_sign_fc_ack with ack-type 0, and a call that rings out
 * sends ack-type 4 to the caller and to the callee. Start: java ... net.galvelix.stub.StubServer PORT SEED
 * (the name it gives itself is -Dstub.host, default localhost).
 */
package net.galvelix.stub;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.galvelix.service.constants.EB_ACCOUNT_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

import static net.galvelix.service.constants.EB_STATE_CODE.*;
import static net.galvelix.sotp.entity.SendData.params;

/**
 * An accept loop on a daemon thread starts one reader thread per connection, and each request is
 * handled while holding the server's lock. handle answers the logon-centre requests by account,
 * and routes the rest by the uid parameter through handleUser and then handleChat; replies carry
 * the request's sign and seq. A connection becomes a user's push target only after eb_um_online,
 * and push drops anything for a user who has none. Chat messages for members who have not entered
 * the chat wait in kept. They are announced at that member's next eb_um_online, and are delivered
 * and removed on eb_cm_enter for that call.
 */
public class StubServer {
	/** 呼叫无应答的时间（毫秒），之后通知呼叫方 ack-type 4 */
	public long callTimeout = 60000;
	/** 注册的新帐号的设置位：各类呼叫都允许并自动接受 */
	static final int REGISTER_SETTING = 0x3F;

	static class User {
		Long uid, ent;
		String account, pwd, name, description;
		int type, setting;
		Set<Long> deps = new HashSet<Long>();
		Map<String, Map<String, Object>> contacts = new LinkedHashMap<String, Map<String, Object>>();
	}

	static class Dep {
		Long code, ent;
		String name, key = UUID.randomUUID().toString();
	}

	static class Call {
		Long id, from, to, dep, chatId;
		String key;
		boolean answered;
	}

	class Conn {
		final Socket socket;
		final ObjectOutputStream out;
		Long uid;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		synchronized void write(Response res) {
			try {
				out.writeObject(res);
				out.flush();
				out.reset();
			} catch (IOException e) {
				close(this);
			}
		}
	}

	private final String address;
	private final ServerSocket serverSocket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private String appId, appPwd, entName;
	private final Map<Long, User> users = new HashMap<Long, User>();
	private final Map<String, User> accounts = new HashMap<String, User>();
	private final Map<Long, Dep> deps = new LinkedHashMap<Long, Dep>();
	private final Map<Long, byte[]> resources = new LinkedHashMap<Long, byte[]>();
	private final Map<Long, String> phrases = new HashMap<Long, String>();
	private final Map<Long, Conn> um = new HashMap<Long, Conn>();
	private final Set<Conn> conns = new HashSet<Conn>();
	private final Map<Long, Call> calls = new HashMap<Long, Call>();
	private final Map<Long, Map<Long, Conn>> chats = new HashMap<Long, Map<Long, Conn>>();
	/** 为不在会话中的成员保留的消息：uid -> (call, 推送) */
	private final Map<Long, List<Object[]>> kept = new HashMap<Long, List<Object[]>>();
	/** 文件消息的接收或拒绝：msg-id -> ack-type */
	public final Map<Long, Integer> fileAcks = new HashMap<Long, Integer>();
	private long nextId = 1000;

	public StubServer(String host, int port, File seed) throws IOException {
		serverSocket = new ServerSocket(port);
		address = host + ":" + serverSocket.getLocalPort();
		for (String line : Files.readAllLines(seed.toPath())) {
			String[] f = line.trim().split("\\s*\\|\\s*");
			if (f[0].equals("app")) {
				appId = f[1];
				appPwd = f[2];
			} else if (f[0].equals("ent")) {
				entName = f[2];
			} else if (f[0].equals("dep")) {
				Dep d = new Dep();
				d.code = Long.valueOf(f[1]);
				d.ent = Long.valueOf(f[2]);
				d.name = f[3];
				deps.put(d.code, d);
			} else if (f[0].equals("user")) {
				User u = addUser(Long.valueOf(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.decode(f[6]));
				for (String dep : f[7].split(",")) {
					u.deps.add(Long.valueOf(dep));
					if (deps.get(Long.valueOf(dep)).ent != 0) {
						u.ent = deps.get(Long.valueOf(dep)).ent;
					}
				}
			} else if (f[0].equals("contact")) {
				accounts.get(f[1]).contacts.put(f[2], params("contact", f[2], "group", f[3], "name", f[4]));
			} else if (f[0].equals("emotion")) {
				resources.put(Long.valueOf(f[1]), Files.readAllBytes(new File(seed.getParentFile(), f[2]).toPath()));
				phrases.put(Long.valueOf(f[1]), f[3]);
			}
		}
	}

	public String getAddress() {
		return address;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StubServer server = new StubServer(System.getProperty("stub.host", "localhost"), Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stand-in server at " + server.getAddress());
		server.start();
		Thread.currentThread().join();
	}

	public StubServer start() {
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					Conn c = new Conn(s);
					synchronized (this) {
						conns.add(c);
					}
					new Thread(() -> read(c)).start();
				} catch (IOException e) {
					// 已停止
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** 停止：向每个连接发 -117，再关闭 */
	public synchronized void stop() throws IOException {
		for (Conn c : new ArrayList<Conn>(conns)) {
			c.write(new Response("stop", null, EB_STATE_SERVICE_STOP.getValue(), params()));
			c.socket.close();
		}
		serverSocket.close();
		timer.shutdownNow();
	}

	private void read(Conn c) {
		try (ObjectInputStream in = new ObjectInputStream(c.socket.getInputStream())) {
			while (true) {
				SendData d = (SendData) in.readObject();
				synchronized (this) {
					handle(c, d, d.getParams());
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			close(c);
		}
	}

	private synchronized void close(Conn c) {
		if (!conns.remove(c)) {
			return;
		}
		try {
			c.socket.close();
		} catch (IOException e) {
			// 已关闭
		}
		for (Map<Long, Conn> members : chats.values()) {
			members.values().remove(c);
		}
		if (c.uid != null && um.get(c.uid) == c) {
			um.remove(c.uid);
			lineState(users.get(c.uid), EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE);
		}
	}

	private User addUser(Long uid, String account, String pwd, String name, int type, int setting) {
		User u = new User();
		u.uid = uid;
		u.account = account;
		u.pwd = pwd;
		u.name = name;
		u.type = type;
		u.setting = setting;
		users.put(uid, u);
		accounts.put(account, u);
		return u;
	}

	private void reply(Conn c, SendData d, EB_STATE_CODE code, Object... nameValues) {
		c.write(new Response(d.getSign(), d.getSeq(), code.getValue(), params(nameValues)));
	}

	private void push(Long uid, String sign, Map<String, Object> params) {
		Conn c = um.get(uid);
		if (c != null) {
			c.write(new Response(sign, null, 0, params));
		}
	}

	/** 名片：t 为呼叫方相对被叫方的帐号类型 */
	private String card(User u, User to) {
		int t = u.ent == null ? u.type : u.ent.equals(to.ent) ? EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_IN_ENT.ordinal()
				: EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT.ordinal();
		return "t:" + t + "\nna:" + u.name + "\nem:" + u.account + (u.ent == null ? "" : "\nen:" + entName);
	}

	private void sysMsg(Long to, EB_MSG_TYPE type, Long from, Long dep, Map<String, String> content, Object... more) {
		Map<String, Object> p = params(more);
		p.putAll(params("msg-type", type.getValue(), "from_uid", from, "dep-code", dep, "msg-content", content));
		push(to, "eb_sign_fu_msg", p);
	}

	/** 通知与 u 同部门的在线成员其在线状态（每人一次） */
	private void lineState(User u, EB_USER_LINE_STATE state) {
		for (User m : users.values()) {
			if (m != u && um.containsKey(m.uid)) {
				for (Long dep : u.deps) {
					if (m.deps.contains(dep)) {
						sysMsg(m.uid, EB_MSG_TYPE.EB_MSG_USER_LINE_STATE, u.uid, dep, new HashMap<String, String>(),
								"line-state", state.getValue());
						break;
					}
				}
			}
		}
	}

	private List<User> members(Long dep) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.deps.contains(dep)) {
				list.add(u);
			}
		}
		return list;
	}

	/** 上线后推送：企业、部门和群组、成员、联系人、表情资源，以及离线时保留的会话 */
	private void pushLoad(User u) {
		List<Dep> groups = new ArrayList<Dep>();
		int entCount = 0;
		for (Dep d : deps.values()) {
			if (u.ent != null && u.ent.equals(d.ent) || d.ent == 0 && u.deps.contains(d.code)) {
				groups.add(d);
				entCount += d.ent == 0 ? 0 : 1;
			}
		}
		if (u.ent != null) {
			push(u.uid, "eb_sign_fent_info", params("ent-code", u.ent, "ent-name", entName));
		}
		push(u.uid, "eb_sign_fdep_info", params("ent-dep-count", entCount));
		push(u.uid, "eb_sign_fdep_info", params("my-dep-count", groups.size() - entCount));
		for (Dep d : groups) {
			push(u.uid, "eb_sign_fdep_info", params("dep-code", d.code, "dep-name", d.name, "ent-code", d.ent));
		}
		for (Dep d : groups) {
			List<User> members = members(d.code);
			for (User m : members) {
				push(u.uid, "eb_sign_femp_info", params("dep-code", d.code, "emp-uid", m.uid, "emp-account", m.account,
						"user-name", m.name, "um-server", address, "state", (um.containsKey(m.uid)
								? EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE : EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE).getValue()));
			}
			push(u.uid, "eb_sign_femp_info", params("dep-code", d.code, "emp-count", members.size()));
		}
		push(u.uid, "eb_ab_load", params("ab-count", u.contacts.size()));
		for (Map<String, Object> contact : u.contacts.values()) {
			Map<String, Object> p = new HashMap<String, Object>(contact);
			User cu = accounts.get(contact.get("contact"));
			if (cu != null) {
				p.put("con-uid", cu.uid);
			}
			push(u.uid, "eb_ab_load", p);
		}
		int index = 0;
		for (Long resId : resources.keySet()) {
			Map<String, String> content = new HashMap<String, String>();
			content.put("res_id", String.valueOf(resId));
			content.put("phrase", phrases.get(resId));
			content.put("CMServer", address);
			content.put("index", String.valueOf(index++));
			sysMsg(u.uid, EB_MSG_TYPE.EB_MSG_EMOTION_INFO, null, null, content, "emo-count", resources.size());
		}
		Set<Call> told = new HashSet<Call>();
		for (Object[] k : kept.getOrDefault(u.uid, new ArrayList<Object[]>())) {
			Call call = (Call) k[0];
			if (told.add(call)) {
				Map<String, String> content = new HashMap<String, String>();
				content.put("callid", String.valueOf(call.id));
				content.put("UMServer", address);
				content.put("UMKey", call.key);
				sysMsg(u.uid, EB_MSG_TYPE.EB_MSG_RICH, (Long) ((Response) k[1]).getParams().get("from_uid"), call.dep, content);
			}
		}
	}

	private void handle(Conn c, SendData d, Map<String, Object> p) {
		User u = users.get(p.get("uid"));
		String account = (String) p.get("account");
		switch (d.getSign()) {
		case "eb_lc_register":
			if (!appId.equals(p.get("app-id")) || !appPwd.equals(p.get("app-pwd"))) {
				reply(c, d, EB_STATE_APPID_KEY_ERROR);
			} else if (account == null || p.get("pwd") == null) {
				reply(c, d, EB_STATE_PARAMETER_ERROR);
			} else if (accounts.containsKey(account)) {
				reply(c, d, EB_STATE_ACCOUNT_ALREADY_EXIST);
			} else {
				String name = p.get("user-name") != null ? (String) p.get("user-name") : account;
				u = addUser(++nextId, account, (String) p.get("pwd"), name, EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER.ordinal(), REGISTER_SETTING);
				reply(c, d, EB_STATE_OK, "uid", u.uid);
			}
			break;
		case "eb_lc_logon":
			u = accounts.get(account);
			if (u == null) {
				reply(c, d, EB_STATE_ACCOUNT_NOT_EXIST);
			} else if (!u.pwd.equals(p.get("pwd"))) {
				reply(c, d, EB_STATE_UNAUTH_ERROR);
			} else {
				reply(c, d, EB_STATE_OK, "uid", u.uid, "account", u.account, "address", address, "logon-type", 0, "setting", u.setting);
			}
			break;
		case "eb_lc_query_user":
			u = accounts.get(account);
			if (u == null && account != null && account.matches("\\d+")) {
				u = users.get(Long.valueOf(account));
			}
			if (u == null) {
				reply(c, d, EB_STATE_ACCOUNT_NOT_EXIST);
			} else {
				reply(c, d, um.containsKey(u.uid) ? EB_STATE_OK : EB_STATE_USER_OFFLINE, "uid", u.uid, "um-server", address);
			}
			break;
		case "eb_lc_query_dep":
			Dep dep = deps.get(p.get("dep-code"));
			if (dep == null) {
				reply(c, d, EB_STATE_PARAMETER_ERROR);
			} else {
				reply(c, d, EB_STATE_OK, "um-server", address, "um-key", dep.key);
			}
			break;
		case "eb_cm_res_load":
			byte[] data = resources.get(p.get("res-id"));
			if (data == null) {
				reply(c, d, EB_STATE_RES_NOT_EXIST);
			} else {
				reply(c, d, EB_STATE_OK, "data", data);
			}
			break;
		default:
			if (u == null) {
				reply(c, d, EB_STATE_NOT_AUTH_ERROR);
			} else {
				handleUser(c, d, p, u);
			}
		}
	}

	private void handleUser(Conn c, SendData d, Map<String, Object> p, User u) {
		Call call = calls.get(p.get("call-id"));
		switch (d.getSign()) {
		case "eb_um_online":
			c.uid = u.uid;
			boolean wasOnline = um.put(u.uid, c) != null;
			reply(c, d, EB_STATE_OK);
			pushLoad(u);
			if (!wasOnline) {
				lineState(u, EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE);
			}
			break;
		case "eb_um_edit":
			u.name = p.containsKey("user-name") ? (String) p.get("user-name") : u.name;
			u.description = p.containsKey("description") ? (String) p.get("description") : u.description;
			u.pwd = p.containsKey("pwd") ? (String) p.get("pwd") : u.pwd;
			reply(c, d, EB_STATE_OK);
			break;
		case "eb_ab_edit":
			Map<String, Object> contact = u.contacts.get(p.get("contact"));
			p.remove("uid");
			if (contact == null && p.get("group") == null) {
				reply(c, d, EB_STATE_CONTACT_NOT_EXIST);
				return;
			}
			if (contact == null) {
				u.contacts.put((String) p.get("contact"), p);
			} else {
				contact.putAll(p);
			}
			reply(c, d, EB_STATE_OK);
			break;
		case "eb_ab_del":
			reply(c, d, u.contacts.remove(p.get("contact")) == null ? EB_STATE_CONTACT_NOT_EXIST : EB_STATE_OK);
			break;
		case "eb_c_call":
			call(c, d, p, u);
			break;
		case "eb_c_ack":
			if (call == null) {
				reply(c, d, EB_STATE_CALL_NOT_EXIST);
				return;
			}
			call.answered = true;
			int ack = (Integer) p.get("ack-type");
			reply(c, d, EB_STATE_OK, "um-server", address, "um-key", call.key);
			if (call.dep == null) {
				ack(call, users.get(call.from), u, ack);
			}
			break;
		case "eb_c_enter":
			if (call == null || !call.key.equals(p.get("um-key"))) {
				reply(c, d, EB_STATE_CALL_NOT_EXIST);
				return;
			}
			if (call.chatId == null) {
				call.chatId = ++nextId;
				chats.put(call.chatId, new HashMap<Long, Conn>());
			}
			reply(c, d, EB_STATE_OK, "cm-server", address, "cm-id", call.chatId, "cm-key", call.key);
			break;
		case "eb_c_hangup":
			if (call != null && call.chatId != null) {
				chats.get(call.chatId).remove(u.uid);
			}
			if (call != null && (Integer) p.get("type") == 1) {
				calls.remove(call.id);
				push(u.uid.equals(call.from) ? call.to : call.from, "eb_sign_fc_hangup", params("from_uid", u.uid, "call-id", call.id));
			}
			reply(c, d, EB_STATE_OK);
			break;
		default:
			handleChat(c, d, p, u);
		}
	}

	private void call(Conn c, SendData d, Map<String, Object> p, User u) {
		Call call = new Call();
		call.id = ++nextId;
		call.from = u.uid;
		call.dep = (Long) p.get("dep-code");
		if (call.dep != null) {
			if (!u.deps.contains(call.dep)) {
				reply(c, d, EB_STATE_NOT_MEMBER_ERROR);
				return;
			}
			call.key = deps.get(call.dep).key;
			calls.put(call.id, call);
			reply(c, d, EB_STATE_OK, "call-id", call.id);
			for (User m : members(call.dep)) {
				if (m != u) {
					push(m.uid, "eb_sign_fc_call", params("call-id", call.id, "from_uid", u.uid, "dep-code", call.dep,
							"f-info", card(u, m), "from_account", u.account));
				}
			}
			return;
		}
		final User to = users.get(p.get("to-uid"));
		if (to == null) {
			reply(c, d, EB_STATE_ACCOUNT_NOT_EXIST);
			return;
		}
		call.to = to.uid;
		call.key = UUID.randomUUID().toString();
		calls.put(call.id, call);
		reply(c, d, EB_STATE_OK, "call-id", call.id);
		if (!um.containsKey(to.uid)) {
			call.answered = true;
			ack(call, u, to, 3);
			return;
		}
		push(to.uid, "eb_sign_fc_call", params("call-id", call.id, "from_uid", u.uid, "f-info", card(u, to), "from_account", u.account));
		timer.schedule(() -> {
			synchronized (this) {
				if (!call.answered && calls.remove(call.id) != null) {
					ack(call, u, to, 4);
				}
			}
		}, callTimeout, TimeUnit.MILLISECONDS);
	}

	/** 告诉呼叫方被叫方的应答；拒绝和无应答结束呼叫，也在被叫方结束（拒绝后 ack-type 0，无应答 ack-type 4） */
	private void ack(Call call, User caller, User callee, int ackType) {
		if (ackType == 2 || ackType == 4) {
			calls.remove(call.id);
			pushAck(call, callee, caller, ackType == 2 ? 0 : 4);
		}
		pushAck(call, caller, callee, ackType);
	}

	/** 向呼叫的一方推送 eb_sign_fc_ack，带另一方的 uid、名片和帐号 */
	private void pushAck(Call call, User to, User from, int ackType) {
		push(to.uid, "eb_sign_fc_ack", params("call-id", call.id, "from_uid", from.uid, "ack-type", ackType,
				"um-key", call.key, "f-info", card(from, to), "from_account", from.account));
	}

	private Call chatCall(Object chatId) {
		for (Call call : calls.values()) {
			if (chatId != null && chatId.equals(call.chatId)) {
				return call;
			}
		}
		return null;
	}

	private void handleChat(Conn c, SendData d, Map<String, Object> p, User u) {
		Call call = chatCall(p.get("chat-id"));
		switch (d.getSign()) {
		case "eb_cm_enter":
			if (call == null || !call.key.equals(p.get("cm-key"))) {
				reply(c, d, EB_STATE_CALL_NOT_EXIST);
				return;
			}
			chats.get(call.chatId).put(u.uid, c);
			reply(c, d, EB_STATE_OK);
			for (Iterator<Object[]> it = kept.getOrDefault(u.uid, new ArrayList<Object[]>()).iterator(); it.hasNext();) {
				Object[] k = it.next();
				if (k[0] == call) {
					c.write((Response) k[1]);
					it.remove();
				}
			}
			break;
		case "eb_cm_msg":
			if (call == null) {
				reply(c, d, EB_STATE_CALL_NOT_EXIST);
				return;
			}
			Long msgId = ++nextId;
			reply(c, d, EB_STATE_OK, "msg-id", msgId);
			Response msg = new Response("eb_cm_msg", null, 0, params("from_uid", u.uid, "dep-code", call.dep, "msg-id", msgId,
					"chat-id", call.chatId, "content", p.get("content")));
			List<Long> to = new ArrayList<Long>();
			if (call.dep != null) {
				for (User m : members(call.dep)) {
					to.add(m.uid);
				}
			} else {
				to.add(call.from);
				to.add(call.to);
			}
			for (Long m : to) {
				Conn mc = chats.get(call.chatId).get(m);
				if (m.equals(u.uid)) {
					continue;
				} else if (mc != null) {
					mc.write(msg);
				} else {
					kept.computeIfAbsent(m, k -> new ArrayList<Object[]>()).add(new Object[] { call, msg });
				}
			}
			break;
		case "eb_cm_mack":
			fileAcks.put((Long) p.get("msg-id"), (Integer) p.get("ack-type"));
			reply(c, d, EB_STATE_OK);
			break;
		default:
			reply(c, d, EB_STATE_PARAMETER_ERROR);
		}
	}
}
