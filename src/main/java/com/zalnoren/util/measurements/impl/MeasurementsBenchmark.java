/*
 * Logs measurements asynchronously: each measure call appends a MeasureData record to a Vector and
 * notifies a shared monitor. The constructor starts a LoggerThread that holds the monitor while it
 * drains the queue in arrival order to Log.info, then waits on the same monitor. Setting running
 * to false ends the thread after its next wakeup.
 */
package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.Measurements;

import java.util.Vector;

/**
 * This implementation of Measurements offers measurements logging capabilities.
 * If <code>mbssh.measurements.console</code> property and console appender are presented the output will go to console appender too.
 * <p>
 * Note that using this measurements implementation might slowdown performance.
 */
public class MeasurementsBenchmark implements Measurements {
	private Vector measurementsVector = new Vector(20);
	private Object monitor = new Object();

	public boolean running = true;

	
	public MeasurementsBenchmark() {
		new LoggerThread(this).start();
	}
	
	public void measureNow(String module, String text) {
		MeasureData md = new MeasureData();
		md.module = module;
		md.currentTime = System.currentTimeMillis();
		md.text = text;
		measurementsVector.addElement(md);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	public void measure(String module, String text, long timeout) {
		MeasureData md = new MeasureData();
		md.module = module;
		// Even for a timed measurement the record's time is the moment of the call; the given
		// timeout is kept separately and only printed.
		md.currentTime = System.currentTimeMillis();
		md.text = text;
		md.timeout = timeout;
		measurementsVector.addElement(md);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Represents a measurement data variables.
	 */
	class MeasureData {
		String module;
		String text;
		long timeout;
		long currentTime;

		public String toString() {
			// Example: module "net", time 1000, timeout 250, text "ack" gives "[net][time:
			// 1000][for 250ms] ack"; with timeout 0 it gives "[net][time: 1000]ack".
			return "["+module+"][time: "+currentTime+"]" + ((timeout==0) ? "" : "["+"for "+timeout+"ms] ") + text;
		}
	}

	public static class LoggerThread extends Thread {
		private final MeasurementsBenchmark benchmark;

		public LoggerThread(MeasurementsBenchmark benchmark) {
			this.benchmark = benchmark;
			setName("Measurements Benchmark");
		}
		
		public void run() {
			while (benchmark.running) {
  			synchronized (benchmark.monitor) {
        	// Producers notify while holding the same monitor, so a notify sent during draining
        	// waits until wait releases the monitor and is not lost.
        	while (benchmark.measurementsVector.size() > 0) {
        		Object o = benchmark.measurementsVector.remove(0);
        		Log.info(o.toString());
        	}
        	
        	try {
						// The 10-second limit makes the loop recheck running even when no notify
						// arrives.
						benchmark.monitor.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
  			}
			}
		}
	}
}
