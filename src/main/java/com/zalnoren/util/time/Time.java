package com.zalnoren.util.time;

/**
 * The time source of the measurements.
 */
public class Time {

  /**
   * @return the current tick in milliseconds, never 0
   */
  public static long getTick() {
    long tick = System.currentTimeMillis();
    return tick != 0 ? tick : 1;
  }
}
