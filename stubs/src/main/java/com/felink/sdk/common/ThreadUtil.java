/*
 * Stand-in for the maker's com.felink.sdk.common library, which no registry serves:
 * only the members that the ad SDK calls.
 */
package com.felink.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

	private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(ThreadUtil::daemon);
	private static final ExecutorService MORE = Executors.newCachedThreadPool(ThreadUtil::daemon);

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "sdk-common");
		t.setDaemon(true);
		return t;
	}

	/** Runs the jobs one after another, in the order given, on one worker. */
	public static void executeOnSingleThreadPool(Runnable r) {
		SINGLE.execute(r);
	}

	/** Runs the job on a shared pool. */
	public static void executeMore(Runnable r) {
		MORE.execute(r);
	}
}
