package com.zalnoren.util.ref;

public interface
  LogInterface {

  boolean printOnConsole = false;
  boolean debug = false;

  /**
   * Sends an error message string to the log.
   *
   * @param str the error message to be logged.
   */
  void error(String str, Throwable ex);


  /**
   * Sends a warning message string to the log.
   *
   * @param str the warning message to be logged
   */
  void warning(String str, Throwable ex);


  /**
   * Sends an information message string to the log.
   *
   * @param str the information message to be logged.
   */
  void info(String str);


  /**
   * Logs debug messages.
   *
   * @param str the debug message to be logged.
   */
  void debug(String str, Throwable exception);


  /**
   * Closes log. Calling this method indicates that
   * you don't want to use this <code>Log</code> object any more.
   */
  void close();


  /**
   * Sets whether messages are printed on the console.
   */
  void setPrintOnConsole(boolean value);


  /**
   * Set the debug mode of this log.
   *
   * @param value true to switch the debug mode on.
   */
  void setDebug(boolean value);


  /**
   * Get the debug mode of this log.
   *
   * @return the debug flag's value.
   */
  boolean getDebug();


  /**
   * Gets whether messages are printed on the console.
   */
  boolean getPrintOnConsole();

}
