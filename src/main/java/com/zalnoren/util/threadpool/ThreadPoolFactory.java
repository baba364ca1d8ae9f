package com.zalnoren.util.threadpool;

/**
 * The thread pool as each bundle gets it: the threads it runs are named
 * after the bundle.
 */
public interface ThreadPoolFactory extends ThreadPoolManager {
}
