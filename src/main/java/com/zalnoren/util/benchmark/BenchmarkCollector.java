package com.zalnoren.util.benchmark;

/**
 * Base interface for providing benchmark data.
 */
public interface BenchmarkCollector {
  
  /**
   * Obtains an array with the most recent collected benchmark data. Note that
   * any further changes to the benchmark are not reflected in the array. The
   * size of the array is equal to the size of the collected data and the data
   * objects contain only valid data.
   * 
   * @return an array with the most recent collected benchmark data.
   */
  public BenchmarkEntry[] getEntries();
  
  /**
   * Resets the collected data.
   */
  public void reset();
  
  /**
   * Sets whether is enabled or not. The benchmark won't collect data when is
   * disabled or reset all collected data.
   * 
   * @param enabled
   *            whether collecting data should be enabled or not (disabled)
   */
  public void setEnabled(boolean enabled);
  
  /**
   * Checks whether is enabled or not.
   * 
   * @return <code>true</code> if is enabled, or <code>false</code> otherwise
   */
  public boolean isEnabled();
  
  /**
   * Obtains the name of the benchmark.
   * 
   * @return the name of the benchmark
   */
  public String getName();
  
}
