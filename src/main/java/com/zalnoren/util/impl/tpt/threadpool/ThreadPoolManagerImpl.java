package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

/**
 * The thread pool shared by all bundles. Idle threads wait for the next
 * job; those still idle when the timer notifies the pool end.
 */
public class ThreadPoolManagerImpl implements TimerListener {

	static final String IDLE_NAME = "Idle Pool Thread";

	/**
	 * The shared pool, notified by the timer to end its idle threads.
	 */
	public static ThreadPoolManagerImpl threadPool;

	/**
	 * Kept from one start to the next, so that "main" holds one group of
	 * the pool's name, the one SystemPlugable looks for.
	 */
	private static ThreadGroup group;
	private final Vector idle = new Vector();
	private boolean stopped;

	private ThreadPoolManagerImpl(String groupName) {
		if (group == null) {
			// in "main", where SystemPlugable looks for it
			ThreadGroup parent = Thread.currentThread().getThreadGroup();
			// Walks up to the root. The outermost group named "main" wins; without one, the
			// current thread's group is kept.
			for (ThreadGroup g = parent; g != null; g = g.getParent()) {
				if ("main".equals(g.getName())) {
					parent = g;
				}
			}
			group = new ThreadGroup(parent, groupName);
		}
	}

	/**
	 * Creates the pool once, on the first call from any bundle; every later call only builds a new
	 * per-bundle factory over the same pool.
	 */
	public static synchronized ThreadPoolFactoryImpl getThreadFactory(String bundleName, Log log, ResourceManager rm) {
		if (threadPool == null) {
			threadPool = new ThreadPoolManagerImpl(UtilActivator.bc.getBundle().getLocation());
		}
		TPTUtil.init(log, rm);
		return new ThreadPoolFactoryImpl(bundleName);
	}

	void execute(Runnable job, String name) {
		Worker worker;
		synchronized (this) {
			if (stopped) {
				throw new IllegalStateException("The thread pool is stopped");
			}
			// Takes the worker that went idle last.
			worker = idle.isEmpty() ? null : (Worker) idle.remove(idle.size() - 1);
		}
		// A new worker gets its job before start, because a worker that finds no job on its first
		// pass ends at once.
		if (worker == null) {
			worker = new Worker();
			worker.job = job;
			worker.setName(name);
			worker.start();
		} else {
			synchronized (worker) {
				worker.setName(name);
				worker.job = job;
				// The worker reads and clears job under its own lock, so name and job are set
				// under that lock too.
				worker.notify();
			}
		}
	}

	/**
	 * Ends the threads that are idle now.
	 */
	public void timer(int event) {
		Object[] workers;
		synchronized (this) {
			// Workers are notified outside the pool lock, because a worker takes its own lock and
			// then the pool's.
			workers = idle.toArray();
			idle.removeAllElements();
		}
		for (int i = 0; i < workers.length; i++) {
			Worker w = (Worker) workers[i];
			synchronized (w) {
				// An ended worker that has no job leaves its wait loop and returns.
				w.ended = true;
				w.notify();
			}
		}
	}

	synchronized void stop() {
		stopped = true;
		timer(0);
	}

	class Worker extends Thread {
		Runnable job;
		boolean ended;

		Worker() {
			super(group, IDLE_NAME);
			// Idle workers do not keep the JVM alive.
			setDaemon(true);
		}

		public void run() {
			while (true) {
				Runnable r;
				synchronized (this) {
					r = job;
					job = null;
				}
				if (r == null) {
					return;
				}
				try {
					r.run();
				} catch (Throwable t) {
					Log log = UtilActivator.log;
					if (log != null) {
						log.error("[ThreadPool] A job has failed: " + getName(), t);
					}
				}
				// Context, name and priority are reset before the worker is listed as idle, so the
				// next job does not inherit them.
				TPTUtil.switchToContext(TPTUtil.myContext);
				setName(IDLE_NAME);
				setPriority(NORM_PRIORITY);
				synchronized (this) {
					synchronized (ThreadPoolManagerImpl.this) {
						// Checked under the pool lock, so no worker joins the list after stop has
						// emptied it.
						if (stopped) {
							return;
						}
						idle.addElement(this);
					}
					while (job == null && !ended) {
						try {
							wait();
						} catch (InterruptedException e) {
							// a job left the flag set: the thread stays in the pool
						}
					}
				}
			}
		}
	}
}
