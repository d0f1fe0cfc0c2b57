/*
 * Makes threads through the executors' default factory, keeping its naming and priority, and gives
 * each thread the daemon flag set in the constructor.
 */
package de.obvetec.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A ThreadFactory whose threads can be daemon threads.
 */
public class ConfigurableThreadFactory implements ThreadFactory {

	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	private final boolean daemon;

	public ConfigurableThreadFactory(boolean daemon) {
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = defaultFactory.newThread(runnable);
		// Daemon threads do not keep the JVM alive once all other threads end.
		thread.setDaemon(daemon);
		return thread;
	}
}
