/*
 * Wraps a ThreadPoolExecutor that has a bounded LinkedBlockingQueue and numbered threads. The
 * thread numbers come from one static counter, so they keep rising across all instances. Under
 * ThreadPoolExecutor rules, threads beyond the core start only once the queue is full, and idle
 * extra threads end after one second.
 */
package ru.qualatix.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {
  private static final int KEEP_ALIVE = 1;
  private static final ThreadFactory sThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "AsTask #" + mCount.getAndIncrement());
    }
  };
  /**
   * The pool has five core threads, then ten queued tasks, then up to 250 extra threads, so 265
   * tasks fit at once and the next one is rejected.
   */
  public static final TaskExecutor DEFAULT_EXECUTOR = new TaskExecutor(5, 255, 10);
  private final ExecutorService service;

  public TaskExecutor(int corePoolSize, int maxPoolSize, int queueSize) {
    service = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueSize), sThreadFactory);
  }

  public void execute(FutureTask f) {
    service.execute(f);
  }
}
