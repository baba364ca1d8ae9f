package com.zalnoren.util.measurements.impl;

import org.osgi.framework.BundleContext;

/**
 * This class provides utility for logging messages, with debug mode
 * activated by "mbssh.measurements.debug" property.
 */
public class Log {
  /**
   * Shared by every static method and created only in init, so init must run before any logging
   * call or the call dereferences null.
   */
  private static com.zalnoren.util.ref.Log log;
  private static boolean debug;


  public static void init(BundleContext bc) {
    log = new com.zalnoren.util.ref.Log(bc);
    // Boolean.getBoolean is true only when the system property's value is "true", ignoring case.
    if (Boolean.getBoolean("mbssh.measurements.console")) {
      log.setPrintLevel(4);
    }
    debug = Boolean.getBoolean("mbssh.measurements.debug");
    if (debug) {
      log.setLogLevel(4);
    }
  }


  public static void info(String message) {
    log.info(message);
  }


  public static void debug(String message) {
    if (debug) {
      log.debug(message, null);
    }
  }


  /**
   * Unlike debug(String), this overload forwards without checking the debug flag.
   */
  public static void debug(String message, Throwable t) {
    log.debug(message, t);
  }


  public static void error(String message, Throwable t) {
    log.error(message, t);
  }
}
