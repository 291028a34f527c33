/*
 * Runs queued Runnables one at a time, in insertion order, on a single daemon thread that blocks
 * while the queue is empty.
 */
package net.galvelix.eb.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 一个工作线程依次执行加入的任务
 */
public class WorkQueue {
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private Thread worker;

	protected WorkQueue() {
		start();
	}

	/**
	 * 工作线程未运行时启动它
	 */
	public synchronized void start() {
		// start is synchronized, so two callers cannot create two workers.
		if (worker != null && worker.isAlive()) {
			return;
		}
		worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						tasks.take().run();
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						net.galvelix.utils.Log.err("任务执行失败：" + e);
					}
				}
			}
		}, getClass().getSimpleName());
		worker.setDaemon(true);
		worker.start();
	}

	public void add(Runnable task) {
		tasks.add(task);
	}
}
