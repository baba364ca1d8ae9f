/*
 * Schedules one-shot and periodical TimerListener notifications for a bundle. All instances share
 * the static entries vector and one daemon thread, which addNotifyListener starts on first use.
 * notifyListeners loops while the static thread field still points to the running thread, firing
 * due entries through their owner's thread pool factory and waiting on entries until the next due
 * time. stopTimer clears the entries and the field, then notifies the loop so it ends.
 */
package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.PrintStream;
import java.util.Vector;

/**
 * A bundle's view of the timer. One timer thread, shared by all
 * TimerFactory instances, notifies the listeners on the thread pool.
 */
public class TimerFactory implements Timer {

	/**
	 * Every access to entries and thread holds this lock; wait and notify on it wake the timer
	 * loop when entries change.
	 */
	private static final Vector entries = new Vector();
	private static Thread thread;

	private final String name;
	private final ThreadPoolFactoryImpl thMan;

	/**
	 * @param name " (Bundle id)" of the bundle that uses the timer, or null
	 */
	public TimerFactory(String name) {
		this(name, ThreadPoolManagerImpl.getThreadFactory(name, TPTUtil.log, UtilActivator.resourceManager));
	}

	public TimerFactory(String name, ThreadPoolFactoryImpl thMan) {
		this.name = name;
		this.thMan = thMan;
	}

	public void addNotifyListener(TimerListener listener, int priority, int type, long period, int event) {
		synchronized (entries) {
			entries.addElement(new Entry(listener, priority, type, period, event));
			if (thread == null) {
				thread = new Thread("Timer") {
					public void run() {
						notifyListeners(this);
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
			// Wakes the timer loop so it recomputes its wait with the new entry's due time.
			entries.notify();
		}
	}

	public void timersDump(PrintStream out) {
		synchronized (entries) {
			if (entries.isEmpty()) {
				out.println("There are no registered TimerListeners.");
				return;
			}
			out.println("Registered TimerListeners:");
			for (int i = 0; i < entries.size(); i++) {
				out.print(i + 1);
				out.print(". ");
				out.println(entries.elementAt(i));
			}
		}
	}

	/**
	 * Removes the listeners added through this TimerFactory.
	 */
	void removeListeners() {
		synchronized (entries) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (((Entry) entries.elementAt(i)).owner() == this) {
					entries.removeElementAt(i);
				}
			}
		}
	}

	public static void stopTimer() {
		synchronized (entries) {
			entries.removeAllElements();
			// A null thread ends the running loop on its next check; a later addNotifyListener
			// starts a new timer thread.
			thread = null;
			entries.notify();
		}
	}

	static void notifyListeners(Thread current) {
		synchronized (entries) {
			while (thread == current) {
				long now = System.currentTimeMillis();
				long next = Long.MAX_VALUE;
				for (int i = 0; i < entries.size(); i++) {
					Entry e = (Entry) entries.elementAt(i);
					// For example a periodical entry with period 1000 added at time 0 fires on the
					// first pass at or after 1000 and is rescheduled to now + 1000; a one-shot
					// entry is removed, and i is stepped back so the following entry is not
					// skipped.
					if (e.next <= now) {
						e.fire();
						if (e.type != PERIODICAL_TIMER) {
							entries.removeElementAt(i--);
							continue;
						}
						e.next = now + e.period;
					}
					next = Math.min(next, e.next);
				}
				try {
					// A timeout of 0 waits until notified when no entries remain; otherwise the
					// wait is at least 1 ms, because wait(0) would block with no limit.
					entries.wait(next == Long.MAX_VALUE ? 0 : Math.max(1, next - now));
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	class Entry implements Runnable {
		final TimerListener listener;
		final int priority;
		final int type;
		final long period;
		final int event;
		long next;

		Entry(TimerListener listener, int priority, int type, long period, int event) {
			this.listener = listener;
			this.priority = priority;
			this.type = type;
			this.period = period;
			this.event = event;
			next = System.currentTimeMillis() + period;
		}

		TimerFactory owner() {
			return TimerFactory.this;
		}

		void fire() {
			try {
				// The listener runs on a pool thread, not the timer thread, so a slow listener
				// does not hold the entries lock.
				thMan.execute(this, "Timer Notification");
			} catch (IllegalStateException ise) {
				// the thread pool is stopped
			}
		}

		public void run() {
			Thread.currentThread().setPriority(priority);
			listener.timer(event);
		}

		public String toString() {
			return listener + ", " + (type == PERIODICAL_TIMER ? "periodical" : "one shot") + ", period " + period
				+ " ms, event " + event + ", priority " + priority + (name != null ? name : "");
		}
	}
}
