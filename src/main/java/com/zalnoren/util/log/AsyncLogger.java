package com.zalnoren.util.log;

import java.util.Vector;

/**
 * The output of ConsoleLogger, handed over through a queue to one daemon
 * thread, so that the logging thread does not wait for the console. Used
 * when mbs.log.usedispatcher=true. What is still queued when the JVM ends
 * is printed then.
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
      Runtime.getRuntime().addShutdownHook(new Thread("Log Dispatcher Flush") {
        public void run() {
          while (instance.printNext()) {
          }
        }
      });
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
      synchronized (queue) {
        while (queue.isEmpty()) {
          try {
            queue.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      printNext();
    }
  }

  /**
   * Prints the first queued message; one thread at a time, so that they stay
   * in order.
   *
   * @return false when the queue was empty
   */
  synchronized boolean printNext() {
    Object[] entry;
    synchronized (queue) {
      if (queue.isEmpty()) {
        return false;
      }
      entry = (Object[]) queue.elementAt(0);
      queue.removeElementAt(0);
    }
    print(entry, System.out);
    return true;
  }
}
