package com.zalnoren.util.timer;

/**
 * Notifies listeners on the threads of the thread pool, once or
 * periodically.
 */
public interface Timer {

  /** The listener is notified once. */
  public static final int ONE_SHOT_TIMER = 0;

  /** The listener is notified again and again. */
  public static final int PERIODICAL_TIMER = 1;

  /**
   * @param listener the listener
   * @param priority the priority of the thread that notifies it
   * @param type ONE_SHOT_TIMER or PERIODICAL_TIMER
   * @param period the time before each notification, in milliseconds
   * @param event what the listener gets
   */
  public void addNotifyListener(TimerListener listener, int priority, int type, long period, int event);
}
