package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.MeasurementEntry;
import com.zalnoren.util.measurements.Measurements;

import java.util.Vector;

/**
 * Default implementation for the <code>Measurements</code> service which stores measurements data in memory until
 * requested by user via MeasurementAdminImpl.
 */
public class MeasurementServiceImpl implements Measurements {
	private Vector entries;
	private final MeasurementAdminImpl measurementAdminImpl;


	public MeasurementServiceImpl(MeasurementAdminImpl measurementAdminImpl) {
		entries = new Vector(100);
		this.measurementAdminImpl = measurementAdminImpl;
	}
	

	/**
	 * Performs measurements with current time stamp.
	 * @param module the measurement module name, usually the bundle name.
	 * @param text the measurement text, just read it as notice for human.
	 */
	public void measureNow(String module, String text) {
		// The admin's filter at call time decides inclusion, so entries recorded earlier are not
		// removed when the filter changes.
		if (measurementAdminImpl.isIncluded(module)) {
			entries.addElement(new MeasurementEntryImpl(module, text, System.currentTimeMillis()));
		}
	}

	/**
	 * Performs measurements for specified time stamp.
	 * @param module the measurement module name, usually the bundle name.
	 * @param text the measurement text, just read it as notice for human.
	 * @param timeout time in future for which the measurements are taken, usually this time is past by 
	 * 		  measurements are taken but there are situations when you are measuring ahead like time between 
	 * 		  commands issued to someone.
	 */
	public void measure(String module, String text, long timeout) {
		if (measurementAdminImpl.isIncluded(module)) {
			// The caller's time is stored as the time stamp without reading the clock. Entries
			// keep insertion order and are not sorted by time.
			entries.addElement(new MeasurementEntryImpl(module, text, timeout));
		}
	}

	/**
	 * Releases all resources allocated for this measurements service.
	 */
	public void dispose() {
		entries.clear();
	}
	
	/**
	 * Returns the measurement entries.
	 * @return The collection of measurement entries.
	 */
	public MeasurementEntry[] getEntries() {
		// This returns a new array, empty when nothing was recorded. Vector methods are
		// synchronized, so other threads may keep adding while it is built.
		return (MeasurementEntry[]) entries.toArray(new MeasurementEntry[0]);
	}
}
