package com.zalnoren.util.benchmark;

/**
 * BenchmarkEntry descibes a collector for benchmark data.
 * <p>
 * Note that in order for benchmark data to be valid, precise timer is needed.
 */
public interface BenchmarkEntry {
  
  /**
   * Obtains the name of the benchmark data.
   * 
   * @return the name of the benchmark data
   */
  public String getName();
  
  /**
   * Obtains the count of the collected data.
   * 
   * @return the count of the collected data
   */
  public int getCount();
  
  /**
   * Obtains the total collected time.
   * 
   * @return the total collected time
   */
  public long getTotalTime();
  
  /**
   * Obtains the minimum of all collected times.
   * 
   * @return the minimum of all collected times
   */
  public long getMinDuration();
  
  /**
   * Obtains the maximum of all collected times.
   * 
   * @return the maximum of all collected times
   */
  public long getMaxDuration();
  
  /**
   * Resets the current entry. Clears the count, total time, minimum duration,
   * maximum duration and the historical data.
   */
  public void reset();
  
  /**
   * Obtains the historical data of the current benchmark entry.
   * 
   * @return an array with the historical data of the current benchmark entry
   */
  public HistoricalEntry[] getHistoricalData();
  
}
