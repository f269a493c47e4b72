/*
 * Lazily creates one shared TaskExecutor and its thread pool behind a double-checked lock, then
 * runs each submitted task on that pool. If the pool is missing or shut down, execute starts a
 * fresh thread instead. The pool has no queue and discards what it cannot take, so a task offered
 * while all 100 threads are busy is silently dropped. Pool threads come from
 * PriorityThreadFactory, which names them and forces them to be non-daemon with normal priority.
 */
package com.sina.util.dnscache.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
	private static TaskExecutor instance = null;
	private static ExecutorService executor = null;
	private static final Object lock = new Object();

	public static TaskExecutor getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new TaskExecutor();
					// Core size 1, max 100, and idle threads above the core exit after 120
					// seconds; a SynchronousQueue holds nothing, so each task needs an idle or new
					// thread.
					executor = new ThreadPoolExecutor(1, 100, 120, TimeUnit.SECONDS,
							new SynchronousQueue<Runnable>(),
							new PriorityThreadFactory(),
							new ThreadPoolExecutor.DiscardPolicy());
				}
			}
		}
		return instance;
	}

	public void execute(Runnable r) {
		if (executor != null && !executor.isShutdown()) {
			executor.execute(r);
		} else {
			new Thread(r).start();
		}
	}

	static class PriorityThreadFactory implements ThreadFactory {
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;

		PriorityThreadFactory() {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
					.getThreadGroup();
			namePrefix = "RealTimeThreadPool-" + poolNumber.getAndIncrement()
					+ "-thread-";
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, namePrefix
					+ threadNumber.getAndIncrement(), 0);
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}
}
