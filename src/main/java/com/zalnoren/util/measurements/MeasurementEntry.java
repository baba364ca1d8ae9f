package com.zalnoren.util.measurements;

/**
 * This interface describes a single measurement.
 */
public interface MeasurementEntry {
	public long getTimeStamp();
	
	public String getModule();
	
	public String getText();
}
