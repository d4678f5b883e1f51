/*
 * Builds fixed-size thread pools with a bounded queue; under the default handler, execute throws
 * RejectedExecutionException for a task past the queue's room.
 */
package com.zf.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ZUtils {
	/**
	 * A pool of exactly threads workers with room for capacity waiting tasks; a task past that
	 * room is rejected.
	 */
	public static ThreadPoolExecutor executor(int capacity, int threads) {
		return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(capacity));
	}
}
