/*
 * Passes runtime info to the service's setThreads0 from inside a privileged action. set takes a
 * lock that run releases, so one instance serves one caller at a time, and each set must be
 * followed by run or later set calls block.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.util.system.RuntimeInfo;

import java.security.PrivilegedAction;

class PrivilegedActionImpl implements PrivilegedAction {

	private RuntimeInfo runtimeInfo;

	private SystemServiceImpl systemServiceImpl;

	private boolean locked = false;

	private int waiting = 0;

	void set(SystemServiceImpl systemServiceImpl, RuntimeInfo runtimeInfo) {
		lock();
		this.systemServiceImpl = systemServiceImpl;
		this.runtimeInfo = runtimeInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.PrivilegedAction#run()
	 */
	public Object run() {
		RuntimeInfo runtimeInfo = this.runtimeInfo;
		SystemServiceImpl systemServiceImpl = this.systemServiceImpl;
		// Copying the fields first lets the next set overwrite them while this call still uses its
		// own values.
		unlock();
		systemServiceImpl.setThreads0(runtimeInfo);
		return null;
	}

	private synchronized void lock() {
		boolean interrupted = false;
		while (locked) {
			waiting++;
			try {
				wait();
			} catch (InterruptedException exc) {
				interrupted = true;
			}
			waiting--;
		}
		locked = true;
		// Restores the interrupt status that wait cleared.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void unlock() {
		runtimeInfo = null;
		systemServiceImpl = null;
		locked = false;
		if (waiting > 0) {
			notifyAll();
		}
	}

}
