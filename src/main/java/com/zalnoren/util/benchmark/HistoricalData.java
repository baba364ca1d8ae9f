package com.zalnoren.util.benchmark;

/**
 * Start and end time of a single benchmark run.
 * <br>
 * <b>FOR INTERNAL USE ONLY</b>
 */
final class HistoricalData implements HistoricalEntry {
  long start, end;
  
  /**
   * 
   * @param _start
   *            the start time.
   */
  public HistoricalData(long _start) {
    this.start = _start;
  }
  
  /**
   * Sets the end time.
   * 
   * @param _end
   *            the end time
   */
  protected void setEnd(long _end) {
    this.end = _end;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.HistoricalEntry#getStartTimestamp()
   */
  public long getStartTimestamp() {
    return start;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.HistoricalEntry#getEndTimestamp()
   */
  public long getEndTimestamp() {
    return end;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.HistoricalEntry#calculateDuration()
   */
  public long calculateDuration() {
    return end - start;
  }
  
}
