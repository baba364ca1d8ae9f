package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.MeasurementAdmin;
import com.zalnoren.util.measurements.MeasurementEntry;
import com.zalnoren.util.measurements.Measurements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Default implementation for the <code>MeasurementAdmin</code> service. Doing simple filter and storing of measurements to file.
 */
public class MeasurementAdminImpl implements MeasurementAdmin {
	private boolean monitoringFlag;
	private BundleContext bc;
	private MeasurementServiceImpl service;
	private ServiceRegistration measureServiceReg;
	private String modulesFilter;

	public MeasurementAdminImpl(BundleContext bc) {
		this.monitoringFlag = false;
		this.bc = bc;
	}

	/**
	 * Starts the measurements collection via the <code>Measurements</code> service.
	 * The method provides unique <code>Measurements</code> service which 
	 * repeated calls returns itself in case monitoring is already started.
	 * @param modulesFilter the string which contains modules names separated with semicolon.
	 * @return The <code>Measurements</code> service.
	 */
	public Measurements startMonitoring(String modulesFilter) {
		// The filter is replaced even when monitoring is already active. Entries are filtered when
		// recorded, so the new filter affects only later measurements.
		this.modulesFilter = modulesFilter;
		// The service is created once and reused after stopMonitoring(), so entries keep
		// accumulating across restarts until reset().
		if (service == null) {
			service = new MeasurementServiceImpl(this);
		}
		// Registering only when inactive keeps repeated calls from registering the same service
		// twice.
		if (!monitoringFlag) {
			measureServiceReg = bc.registerService(Measurements.class.getName(), service, null);
			monitoringFlag = true;
		}
		return service;
	}

	/**
	 * Whether monitoring is started by <code>startMonitoring()</code> and currently active.
	 * @return Whether the monitoring is started and active.
	 */
	public boolean isMonitoring() {
		return monitoringFlag;
	}

	/**
	 * Stops the monitoring previously started by <code>startMonitoring()</code>.
	 * Once stopped the monitoring cannot be restarted and new same monitoring service should be obtained via 
	 * using the <code>startMonitoring()</code> method.
	 */
	public void stopMonitoring() {
		if (monitoringFlag) {
			monitoringFlag = false;
			// Only the registration is dropped. The service and its entries stay readable through
			// getEntries().
			measureServiceReg.unregister();
			measureServiceReg = null;
		}
	}

	protected boolean isIncluded(String module) {
		if (modulesFilter == null) {
			return true;
		}

		// Both strings are wrapped in ";" so only whole names match. With filter "a;bc", module
		// "b" searches ";b;" in ";a;bc;" and is excluded, while "bc" matches. A null filter
		// includes every module.
		return (";" + modulesFilter + ";").indexOf(";" + module + ";") != -1;
	}

	/**
	 * Returns all the measures performed by any <code>Measurements</code> service
	 * obtained last time via <code>startMonitoring()</code> method.
	 * @return The collected measurement entries.
	 */
	public MeasurementEntry[] getEntries() {
		// This is null until startMonitoring() has been called once, and save() then writes "No
		// measurement entries".
		return service != null ? service.getEntries() : null;
	}

	/**
	 * Saves the measurement entries into specified file. 
	 * The file is created if does not exists, it is cleared if it is not empty.
	 * @param outputFile the file to store the measurement entries.
	 * @throws IOException will be thrown in case file cannot be created or file saving problem occurs. 
	 */
	public void save(File outputFile) throws IOException {
		// If the file already exists this does nothing, but FileOutputStream below truncates it.
		outputFile.createNewFile();
		MeasurementEntry[] e = getEntries();
		PrintWriter writer = null;
		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(outputFile);
			writer = new PrintWriter(fileStream);
			writer.println("#Date: "+new Date());
			writer.println("#Filter: "+modulesFilter);
			if (e != null) {
  			for (int i = 0; i < e.length; i++) {
  				MeasurementEntryImpl mei = (MeasurementEntryImpl) e[i];
  				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  				Date d = new Date(mei.getTimeStamp());
  				String dd = df.format(d);
  				writer.println("Entry: "+mei.getTimeStamp()+", Date: "+dd+", Module: "+mei.getModule()+", Text: "+mei.getText());											
  			}
			}
			else {
			  writer.println("No measurement entries");
			}
			writer.flush();
			// PrintWriter does not throw on write failures, so checkError() is the only way to
			// surface them.
			if (writer.checkError()) {
				throw new IOException("Cannot write the measurement entries to " + outputFile);
			}
			fileStream.close();
		}
		catch (IOException ioe) {
			//NOTE: rethrow, handled by client
			throw ioe;
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

  /**
   * Clears memory and resets any resources allocated by the measurements.
   */
  public void reset() {
    // Only the stored entries are cleared. The service, its registration and the monitoring state
    // stay as they are.
    if (service != null) {
      service.dispose();
    }
  }
}
