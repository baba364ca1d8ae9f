package com.zalnoren.util.benchmark;

/**
 * <b>FOR INTERNAL USE ONLY</b>
 * <p>
 * Represents historical data.
 */
public interface HistoricalEntry {
  
  /**
   * Obtains the starting timestamp.
   * 
   * @return the starting timestamp
   */
  public long getStartTimestamp();
  
  /**
   * Obtains the ending timestamp.
   * 
   * @return the ending timestamp
   */
  public long getEndTimestamp();
  
  /**
   * Obtains the total duration of the entry.
   * 
   * @return the total duration of the entry
   */
  public long calculateDuration();
  
}
