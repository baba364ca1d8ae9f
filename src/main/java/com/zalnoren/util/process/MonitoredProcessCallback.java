package com.zalnoren.util.process;

/**
 * Interface for callbacks, monitored process call back on close.
 * 
 * @see   MonitoredProcess#destroy(int)
 */
public interface MonitoredProcessCallback {
  /**
   * Callback executed when the process is closed.
   * 
   * @param p  the closed process
   */
  void onClose(MonitoredProcess p);
  /**
   * Callback executed when the process has not terminated after being destroyed.
   * 
   * @param p  the hanging process
   */
  void onCloseHang(MonitoredProcess p);
}
