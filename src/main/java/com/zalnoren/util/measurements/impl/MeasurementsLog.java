package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.Measurements;

import java.util.Vector;

/**
 * This implementation of Measurements prints measurements in
 * async mode into the log. The log instance can be created
 * through MeasurementsActivator by setting the <code>mbssh.measurements.log</code> property to true
 * (e.g. starting SuperVM with the following option: <code>-Dmbssh.measurements.log=true</code>). If <code>mbssh.measurements.console</code> property and console appender are presented the output will go to console appender too.
 *
 * Note that using this measurements implementation might slowdown the performances of SuperVM.
 */
public class MeasurementsLog implements Measurements {
	private Vector measurementsVector = new Vector(20);
	Object monitor = new Object();

	public volatile boolean running = true;
	
	public MeasurementsLog() {
		// The logger thread starts with the instance and runs until running is set to false.
		new LoggerThread(this).start();
	}
	
	public void measureNow(String module, String text) {
		MeasureData md = new MeasureData();
		md.module = module;
		md.currentTime = System.currentTimeMillis();
		md.text = text;
		// The entry is added before taking the monitor. The logger drains while holding it, so
		// every entry is printed either in the current drain or after this notify.
		measurementsVector.addElement(md);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	public void measure(String module, String text, long timeout) {
		MeasureData md = new MeasureData();
		md.module = module;
		md.currentTime = System.currentTimeMillis();
		md.text = text;
		md.timeout = timeout;
		measurementsVector.addElement(md);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Represents a measurement data, to be later printed using <code>toString()</code> method.
	 */
	class MeasureData {
		String module;
		String text;
		long timeout;
		long currentTime;

		public String toString() {
			// For example "[m][time: 1000][for 50ms] text", or "[m][time: 1000]text" when timeout
			// is 0.
			return "["+module+"][time: "+currentTime+"]" + ((timeout==0) ? "" : "["+"for "+timeout+"ms] ") + text;
		}
	}

	public static class LoggerThread extends Thread {
		private final MeasurementsLog log;

		public LoggerThread(MeasurementsLog log) {
			this.log = log;
			setName("Measurements Logger");
		}
		
		public void run() {
			// Entries queued after the last drain are not printed once running is false.
			while (log.running) {
  			synchronized (log.monitor) {
        	while (log.measurementsVector.size() > 0) {
        		Object o = log.measurementsVector.remove(0);
        		Log.info(o.toString());
        	}
        	
        	try {
						// The timeout bounds the sleep when no notify arrives.
						log.monitor.wait(10000);
					} catch (InterruptedException e) {
						// An interrupt does not end the thread. Only the running flag does.
						e.printStackTrace();
					}
  			}
			}
		}
	}
}
