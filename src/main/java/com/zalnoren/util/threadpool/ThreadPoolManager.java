package com.zalnoren.util.threadpool;

/**
 * Runs jobs on the threads of a pool.
 */
public interface ThreadPoolManager {

  /**
   * Runs the job on a pool thread.
   *
   * @param job the job
   * @param threadName the name of the thread while it runs the job
   */
  public void execute(Runnable job, String threadName);
}
