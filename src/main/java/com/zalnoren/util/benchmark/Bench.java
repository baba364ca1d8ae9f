/*
 * Collects timing statistics for one named measurement. Each start stores a start tick and appends
 * a HistoricalData record; the matching end closes that record, computes the duration from the
 * stored start, and folds it into count, total, min and max. Calls are meant to alternate start
 * then end, and reset clears all statistics and history.
 */
package com.zalnoren.util.benchmark;

import com.zalnoren.util.time.Time;

import java.util.Vector;

final class Bench implements BenchmarkEntry {
  
  private final String name;
  
  private int count;
  private long total;
  private long start;
  /**
   * The value -1 marks that no sample has been recorded yet.
   */
  private long min = -1, max = -1;
  private Vector historicalData;
  private HistoricalData lastHistory;
  
  /**
   * Creates a new instance with the specified name.
   * 
   * @param name
   *            the name of the instance
   */
  Bench(String name) {
    this.name = name;
    reset();
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#getName()
   */
  public final String getName() {
    return name;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#getCount()
   */
  public final int getCount() {
    return count;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#getTotalTime()
   */
  public final long getTotalTime() {
    return total;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#getMinDuration()
   */
  public final long getMinDuration() {
    return min;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#getMaxDuration()
   */
  public final long getMaxDuration() {
    return max;
  }
  
  /**
   * @see com.zalnoren.util.benchmark.BenchmarkEntry#reset()
   */
  public final void reset() {
    count = 0;
    total = start = 0;
    max = min = -1;
    lastHistory = null;
    historicalData = new Vector(20);
  }
  
  final long start() {
    return start(Time.getTick());
  }
  
  final long start(long _start) {
    start = _start;
    HistoricalData h = new HistoricalData(start);
    historicalData.addElement(h);
    lastHistory = h; // its end time is set by the next end()
    return start;
  }
  
  final long end() {
    return end(Time.getTick());
  }
  
  final long end(long _end) {
    long endTime = _end;
    // The last record stays set after end, so a second end without a new start overwrites that
    // record's end time.
    if (lastHistory != null) {
      lastHistory.setEnd(endTime);
    }
    long duration = endTime - start;
    // A negative min means this is the first sample, so it is taken as is; for example, a first
    // duration of 5 sets min to 5.
    if (min < 0 || duration < min) min = duration;
    if (duration > max) max = duration;
    
    // With start cleared, an end with no start in between measures from tick 0.
    start = 0;
    
    ++count;
    total += duration;
    
    return duration;
  }
  
  public HistoricalEntry[] getHistoricalData() {
    // The array is a snapshot sized to the current record count, but it shares the same record
    // objects.
    HistoricalEntry[] ret = new HistoricalEntry[historicalData.size()];
    historicalData.copyInto(ret);
    return ret;
  }
  
}
