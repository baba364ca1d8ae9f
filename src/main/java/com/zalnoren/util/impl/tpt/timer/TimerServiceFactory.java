/*
 * Gives each OSGi bundle that requests the service its own TimerFactory, and removes that
 * factory's listeners when the bundle releases it. Static helpers build a factory on a given
 * thread pool factory or call TimerFactory's static stopTimer.
 */
package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class TimerServiceFactory implements ServiceFactory {

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// The factory gets no name unless TPTUtil.useNames is set.
		return new TimerFactory(TPTUtil.useNames ? TPTUtil.getName(bundle) : null);
	}
	
	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		((TimerFactory) service).removeListeners();
	}
	
	public static TimerFactory newTimerFactory(String bundleName, ThreadPoolFactoryImpl thMan) {
		return new TimerFactory(bundleName, thMan);
	}

	public static void stopTimer(){
		TimerFactory.stopTimer();
	}

}
