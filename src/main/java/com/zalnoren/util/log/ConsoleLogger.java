/*
 * Formats log messages into a text line paired with their exception and prints them to System.out,
 * dropping levels of DEBUG and above unless debugOn is set. format and print are separate steps,
 * so a subclass can queue the formatted pair and print it later.
 */
package com.zalnoren.util.log;

import java.io.PrintStream;

/**
 * Writes each message with its level and bundle id, and the stack trace of
 * its exception, to System.out.
 */
public class ConsoleLogger implements Logger {

  private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};
  static final int DEBUG = 4;

  private static ConsoleLogger instance;

  protected boolean debugOn;

  public static synchronized Logger getInstance() {
    if (instance == null) {
      instance = new ConsoleLogger();
    }
    return instance;
  }

  public void log(int level, long msgId, long bundleId, String message, Throwable exception) {
    if (level < DEBUG || debugOn) {
      print(format(level, msgId, bundleId, message, exception), System.out);
    }
  }

  public void setDebugOn(boolean on) {
    debugOn = on;
  }

  static Object[] format(int level, long msgId, long bundleId, String message, Throwable exception) {
    StringBuffer sb = new StringBuffer(message == null ? 40 : message.length() + 40);
    // Levels 1 to 4 take their name from LEVELS; any other level prints its number, for example
    // [7].
    sb.append('[').append(level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level));
    sb.append("] [Bundle ").append(bundleId).append("] ");
    // A msgId of -1 leaves the id bracket out, giving "[ERROR] [Bundle 5] text".
    if (msgId != -1) {
      sb.append('[').append(msgId).append("] ");
    }
    sb.append(message);
    return new Object[] {sb.toString(), exception};
  }

  static void print(Object[] entry, PrintStream out) {
    synchronized (out) {
      out.println(entry[0]);
      if (entry[1] != null) {
        ((Throwable) entry[1]).printStackTrace(out);
      }
    }
  }
}
