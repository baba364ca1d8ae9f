package com.zalnoren.util.log;

import java.util.Vector;

/**
 * The output of ConsoleLogger, handed over through a queue to one daemon
 * thread, so that the logging thread does not wait for the console. Used
 * when mbs.log.usedispatcher=true.
 */
public class AsyncLogger extends ConsoleLogger implements Runnable {

  private static AsyncLogger instance;

  private final Vector queue = new Vector();

  public static synchronized Logger getInstance() {
    if (instance == null) {
      instance = new AsyncLogger();
      Thread t = new Thread(instance, "Log Dispatcher");
      t.setDaemon(true);
      t.start();
    }
    return instance;
  }

  public void log(int level, long msgId, long bundleId, String message, Throwable exception) {
    if (level < DEBUG || debugOn) {
      synchronized (queue) {
        queue.addElement(format(level, msgId, bundleId, message, exception));
        queue.notify();
      }
    }
  }

  public void run() {
    while (true) {
      Object[] entry;
      synchronized (queue) {
        while (queue.isEmpty()) {
          try {
            queue.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        entry = (Object[]) queue.elementAt(0);
        queue.removeElementAt(0);
      }
      print(entry, System.out);
    }
  }
}
