/*
 * A single shared WorkQueue whose worker runs download tasks one at a time, in the order they are
 * added.
 */
package net.galvelix.eb.api;

/**
 * 资源下载队列
 */
public class DownLoadQueue extends WorkQueue {
	private static final DownLoadQueue mInstance = new DownLoadQueue();

	public static DownLoadQueue getInstance() {
		return mInstance;
	}
}
