/*
 * Runs the client end to end against a server whose address comes from the lc.server system
 * property. It initialises the cache and registers one dynamic proxy as both the IM listener and
 * the logon callback. After logging on, it waits until both the member load and the contact load
 * have been heard, then prints the cached groups, members and contacts. Last, it sends a text and
 * waits until the server gives that message an id.
 */
package net.galvelix;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galvelix.eb.signlistener.EntboostIMListenerInterface;
import net.galvelix.service.api.BasicService;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.listener.LogonListener;

/**
 * The app's part, under Robolectric as the Android host, against a running stand-in server (see README):
 * mvn -B test -Dtest=Example -Dlc.server=localhost:7070
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Callbacks add names here while the await lambdas read it, and CopyOnWriteArrayList lets both
	 * happen without locking.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	@Test
	public void run() throws Exception {
		EbCache.getInstance().init(RuntimeEnvironment.getApplication());
		// One proxy implements both interfaces, so every callback of either kind is recorded by
		// method name and printed with its arguments. Returning null fits these callbacks, which
		// Im's implementations of the same interfaces show to be void.
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EntboostIMListenerInterface.class, LogonListener.class }, (proxy, method, args) -> {
					heard.add(method.getName());
					System.out.println("heard " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
					return null;
				});
		// The same proxy goes into the cache's IM listener list for load and state events, and
		// below it is passed to logon as the callback.
		EbCache.getInstance().getListenerCache().getImlistener().add((EntboostIMListenerInterface) listener);
		BasicService.setLCServer(System.getProperty("lc.server"));
		UserCenter.getInstance().logon("alice@galvelix.net", "alice123", (LogonListener) listener);
		// The cache is read only after both loads are heard. Im.await polls for up to 15 seconds
		// and otherwise fails the test.
		Im.await(() -> heard.contains("onLoadAllMemberInfo") && heard.contains("onLoadAllContactInfo"));

		SysDataCache data = EbCache.getInstance().getSysDataCache();
		// getGroupMemberInfos() maps a group id to its members, and each key is looked up again
		// with getGroupInfo for the group's name.
		for (Map.Entry<Long, List<MemberInfo>> dep : data.getGroupMemberInfos().entrySet()) {
			System.out.println("group " + data.getGroupInfo(dep.getKey()).getDep_name() + ":");
			for (MemberInfo m : dep.getValue()) {
				System.out.println("  member " + m.getUser_name() + " <" + m.getEmp_account() + ">");
			}
		}
		for (ContactInfo c : data.getContactInfos()) {
			System.out.println("contact " + c.getName() + " <" + c.getContact() + "> in " + c.getGroup());
		}

		ChatCenter.getInstance().sendText("bob@galvelix.net", "Hello Bob, from the example");
		// The send counts as confirmed once the first entry of getChatMsgs(2L) has a msg id. Until
		// the server answers, the list may be empty or the id null.
		Im.await(() -> {
			List<ChatRoomRichMsg> msgs = ChatCenter.getInstance().getChatMsgs(2L);
			return !msgs.isEmpty() && msgs.get(0).getMsgId() != null;
		});
		ChatRoomRichMsg sent = ChatCenter.getInstance().getChatMsgs(2L).get(0);
		System.out.println("sent \"" + sent.getText() + "\" to Bob; the server gave it msg-id " + sent.getMsgId());
	}
}
