/*
 * Times a named operation over repeated start/end pairs, adding up the call count and total
 * elapsed milliseconds, and prints count, total and average. A zero startTime means no timing is
 * running, so start and end must alternate or an IllegalStateException is thrown.
 */
package com.zalnoren.util.ref;

/**
 * {@link Event} collects runtime info to debug program performance.
 */
final class Event {
  String event;
  
  int    count;
  long   totalTime;
  
  long startTime;
  
  Event(String event) {
    this.event = event;
    
    reset();
  }
  
  final void start() {
    if (startTime != 0) throw new IllegalStateException();
    startTime = System.currentTimeMillis();
  }
  
  final long end() {
    if (startTime == 0) throw new IllegalStateException();
    
    long endTime = System.currentTimeMillis();
    long duration = endTime - startTime;
    
    startTime = 0;
    
    ++ count;
    totalTime += duration;
    
    return duration;
  }
  
  final void reset() {
    // Clearing startTime as well drops any timing still running, so the next call must be start.
    startTime = 
      totalTime = 
        count = 0;
  }
  
  final double getAverageTime() {
    double time = 0D;
    if (count > 0) {
      // Integer division keeps three decimals, truncated: total 10 ms over 3 calls gives 10000 / 3
      // = 3333, so 3.333.
      time = (double) (totalTime * 1000 / count) / 1000.0D;
    }
    return time;
  }
  
  /**
   * Appends to the caller's buffer and returns it, so calls can be chained.
   */
  final StringBuffer print(StringBuffer sb) {
    sb.append(event)
      .append(": ").append("count = ").append(count)
      .append(", total = ").append(totalTime).append(" (ms)")
      .append(", average = ").append(getAverageTime()).append(" (ms)");
    
    return sb;
  }
}
