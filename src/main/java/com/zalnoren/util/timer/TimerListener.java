package com.zalnoren.util.timer;

/**
 * Notified by the Timer.
 */
public interface TimerListener {

  /**
   * @param event the event given when the listener was added
   */
  public void timer(int event);
}
