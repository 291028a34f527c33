/*
 * A single shared WorkQueue whose worker sends picture messages one at a time, in the order they
 * are added.
 */
package net.galvelix.eb.api;

/**
 * 图片消息发送队列
 */
public class PicSendQueue extends WorkQueue {
	private static final PicSendQueue mInstance = new PicSendQueue();

	public static PicSendQueue getInstance() {
		return mInstance;
	}
}
