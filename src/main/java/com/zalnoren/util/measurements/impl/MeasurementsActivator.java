/*
 * Sets up the measurements services for the bundle's lifetime. On start it always registers a
 * MeasurementAdminImpl as the MeasurementAdmin service, and it also creates and registers a
 * MeasurementsLog as a Measurements service only when a system property asks for it. On stop it
 * ends the log's background thread, then unregisters the services it registered.
 */
package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.MeasurementAdmin;
import com.zalnoren.util.measurements.Measurements;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Default measurements implementation activator.
 */
public class MeasurementsActivator implements BundleActivator {
	private BundleContext bc;
	private ServiceRegistration measureServiceReg;
	private ServiceRegistration measureAdminServiceReg;
	private MeasurementsLog log;
	private MeasurementAdminImpl admin;

	/**
	 * Starts this activator, register single auxiliary measurement service 
	 * and MeasurementAdmin utility service.
	 * @param bc the <code>BundleContext</code>.
	 */
	public void start(BundleContext bc) {
		this.bc = bc;
		Log.debug("Measurements bundle starting");
		Log.init(bc);
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case; otherwise no log service is created.
		boolean measurementsProperty = Boolean.getBoolean("mbssh.measurements.log");
		if (measurementsProperty) {
			log = new MeasurementsLog();
			measureServiceReg = bc.registerService(Measurements.class.getName(), log, null);
		}
		admin = new MeasurementAdminImpl(bc);
		measureAdminServiceReg = bc.registerService(MeasurementAdmin.class.getName(), admin, null);
		Log.debug("Measurements bundle started");
	}

	/**
	 * Stops this activator releasing any allocated resources.
	 * @param bc the <code>BundleContext</code>.
	 */
	public void stop(BundleContext bc) {
		Log.debug("Measurements bundle stopping");
		if (measureServiceReg != null) {
			if (log != null) {
				// The flag is cleared before the notify, so the logger thread wakes from its timed
				// wait, finds running false and leaves its loop instead of waiting again.
				log.running = false;
				synchronized (log.monitor) {
					log.monitor.notify();
				}
			}
			measureServiceReg.unregister();
			measureServiceReg = null;
		}

		if (measureAdminServiceReg != null) {
			measureAdminServiceReg.unregister();
			measureAdminServiceReg = null;
		}
		Log.debug("Measurements bundle stopped");
	}
}
