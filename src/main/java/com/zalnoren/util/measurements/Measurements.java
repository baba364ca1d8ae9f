package com.zalnoren.util.measurements;

/**
 * This interface provides methods for performing measurements.
 */
public interface Measurements {
	/**
	 * Performs measurements with current time stamp.
	 * @param module the measurement module name, usually the bundle name.
	 * @param text the measurement text, just read it as notice for human.
	 */
	public void measureNow(String module, String text);
	
	/**
	 * Performs measurements for specified time stamp.
	 * @param module the measurement module name, usually the bundle name.
	 * @param text the measurement text, just read it as notice for human.
	 * @param timeout time in future for which the measurements are taken, usually this time is past by 
	 * 		  measurements are taken but there are situations when you are measuring ahead like time between 
	 * 		  commands issued to someone.
	 */
	public void measure(String module, String text, long timeout);
}
