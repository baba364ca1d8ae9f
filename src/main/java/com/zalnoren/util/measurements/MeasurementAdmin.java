package com.zalnoren.util.measurements;

import java.io.File;
import java.io.IOException;

/**
 * This interface provides methods for managing measurements service.
 */
public interface MeasurementAdmin {
	/**
	 * Starts the measurements collection via the <code>Measurements</code> service.
	 * The method provides unique <code>Measurements</code> service which 
	 * repeated calls returns itself in case monitoring is already started.
	 * @param modulesFilter the string which contains modules names separated with semicolon.
	 * @return The <code>Measurements</code> service.
	 */
	public Measurements startMonitoring(String modulesFilter);

	/**
	 * Whether monitoring is started by <code>startMonitoring()</code> and currently active.
	 * @return Whether the monitoring is started and active.
	 */
	public boolean isMonitoring();
	
	/**
	 * Stops the monitoring previously started by <code>startMonitoring()</code>.
	 * Once stopped the monitoring cannot be restarted and new same monitoring service should be obtained via 
	 * using the <code>startMonitoring()</code> method.
	 * <p>
	 * If <code>startMonitoring()</code> was not called before, the method does nothing.
	 */
	public void stopMonitoring();
	
	/**
	 * Returns all the measures performed by any <code>Measurements</code> service
	 * obtained last time via <code>startMonitoring()</code> method.
	 * @return The measurement entries
	 */
	public MeasurementEntry[] getEntries();

	/**
	 * Saves the measurement entries into specified file. The file is created if does not exist, it is cleared if it is not empty.
	 * @param outputFile the file to store the measurement entries.
	 * @throws IOException will be thrown in case file cannot be created or file saving problem occurs. 
	 */
	public void save(File outputFile)throws IOException;
	
	/**
	 * Clears memory and resets any resources allocated by the measurements.
	 */
	public void reset();
}
