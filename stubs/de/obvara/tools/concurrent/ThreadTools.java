// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.concurrent;

import java.util.concurrent.ThreadFactory;

public class ThreadTools {
	public static ThreadFactory newThreadFactoryDaemon(String name) {
		return newThreadFactoryDaemon(name, Thread.NORM_PRIORITY);
	}

	/** Daemon threads of the given name and priority. */
	public static ThreadFactory newThreadFactoryDaemon(String name, int priority) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			thread.setPriority(priority);
			return thread;
		};
	}
}
