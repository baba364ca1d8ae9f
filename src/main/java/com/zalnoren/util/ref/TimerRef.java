package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;

/**
 * The timer of the utilities, while they run.
 */
public class TimerRef {

  public static Timer timer;
}
