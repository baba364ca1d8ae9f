/*
 * Hands each requesting bundle a new ThreadPoolFactoryImpl, named after the bundle when
 * TPTUtil.useNames is set; every such factory submits to the one static ThreadPoolManagerImpl
 * pool. stopThreadPool stops that pool and clears the field under the class lock, after which
 * ThreadPoolFactoryImpl.execute throws IllegalStateException.
 */
package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.util.impl.tpt.TPTUtil;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Gives each bundle its own ThreadPoolFactoryImpl.
 */
public class TPServiceFactory implements ServiceFactory {

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		return new ThreadPoolFactoryImpl(TPTUtil.useNames ? TPTUtil.getName(bundle) : null);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}

	public static void stopThreadPool() {
		synchronized (ThreadPoolManagerImpl.class) {
			if (ThreadPoolManagerImpl.threadPool != null) {
				ThreadPoolManagerImpl.threadPool.stop();
				ThreadPoolManagerImpl.threadPool = null;
			}
		}
	}
}
