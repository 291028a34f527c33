/*
 * Holds registered IM listeners in a copy-on-write list, so they can be iterated while others are
 * added or removed. The getter returns the live list, which callers change directly.
 */
package net.galvelix.service.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galvelix.eb.signlistener.EntboostIMListenerInterface;

/**
 * 应用注册的即时通讯监听
 */
public class ListenerCache {
	private final List<EntboostIMListenerInterface> imlistener = new CopyOnWriteArrayList<EntboostIMListenerInterface>();

	public List<EntboostIMListenerInterface> getImlistener() {
		return imlistener;
	}
}
