/*
 * Hands out one lazily built pool of three threads, shared by all callers.
 */
package com.ralneno.aerialc.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {

  private static ThreadPool sNormalPool;

  public static synchronized ThreadPool getNormalPool() {
    if (sNormalPool == null) {
      sNormalPool = new ThreadPool(3);
    }
    return sNormalPool;
  }

  public static class ThreadPool extends ThreadPoolExecutor {

    ThreadPool(int size) {
      // Core and maximum are equal and the queue is unbounded, so at most size tasks run at once
      // and the rest wait in order.
      super(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Drops a task that has not started yet.
     */
    public void removeTask(Runnable task) {
      remove(task);
    }
  }
}
