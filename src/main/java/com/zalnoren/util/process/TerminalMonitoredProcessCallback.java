package com.zalnoren.util.process;

/**
 * Line callbacks of a terminal monitored process.
 * 
 * @see   MonitoredProcessCallback
 */
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {
  void onOutLine(String line, TerminalMonitoredProcess p);
  void onErrLine(String line, TerminalMonitoredProcess p);
}
