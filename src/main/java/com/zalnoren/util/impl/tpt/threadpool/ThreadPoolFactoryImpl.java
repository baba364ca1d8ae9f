package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.threadpool.ThreadPoolFactory;

/**
 * A bundle's view of the shared thread pool: each job runs on a pool
 * thread named after the job and the bundle, in the ResourceManager
 * context of the thread that submitted it.
 */
public class ThreadPoolFactoryImpl implements ThreadPoolFactory {

	private final String bundleName;

	/**
	 * @param bundleName " (Bundle id)", appended to the thread names, or null
	 */
	ThreadPoolFactoryImpl(String bundleName) {
		this.bundleName = bundleName;
	}

	public void execute(final Runnable job, String threadName) {
		final String context = TPTUtil.getCurrentContextName();
		ThreadPoolManagerImpl pool = ThreadPoolManagerImpl.threadPool;
		if (pool == null) {
			throw new IllegalStateException("The thread pool is stopped");
		}
		pool.execute(new Runnable() {
			public void run() {
				TPTUtil.switchToContext(context);
				job.run();
			}
		}, bundleName == null ? threadName : threadName + bundleName);
	}
}
