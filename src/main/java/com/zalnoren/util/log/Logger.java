package com.zalnoren.util.log;

/**
 * Prints the messages of com.zalnoren.util.ref.Log on the console.
 */
public interface Logger {

  /**
   * @param level one of Log.ERR, WARN, INFO and DEBUG
   * @param msgId the id of the message, -1 when it has none
   * @param bundleId the id of the bundle that logs
   * @param message the message
   * @param exception the exception or null
   */
  public void log(int level, long msgId, long bundleId, String message, Throwable exception);

  /**
   * @param on whether DEBUG messages are printed too
   */
  public void setDebugOn(boolean on);
}
