package com.zalnoren.util.impl.parser;

import java.io.PrintStream;

/**
 * Prints the used, total and free memory on the console at each interval,
 * from its start until changeRunningState() is called.
 */
class MemoryThread implements Runnable {
	private final int interval;
	private final ParserServiceImpl parser;
	private boolean running = true;

	/**
	 * @param interval the time between two prints, in milliseconds
	 */
	MemoryThread(int interval, ParserServiceImpl parser) {
		this.interval = interval;
		this.parser = parser;
	}

	synchronized boolean getRunningState() {
		return running;
	}

	synchronized void changeRunningState() {
		running = !running;
		notifyAll();
	}

	public void run() {
		Runtime rt = ParserServiceImpl.rt;
		synchronized (this) {
			while (running) {
				PrintStream out = parser.getOutput();
				long total = rt.totalMemory();
				long free = rt.freeMemory();
				out.println("Memory used: " + (total - free) + ", total: " + total + ", free: " + free);
				out.flush();
				try {
					wait(interval);
				} catch (InterruptedException e) {
					running = false;
				}
			}
		}
	}
}
