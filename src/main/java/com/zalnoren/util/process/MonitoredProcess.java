/*
 * Runs an external process and pairs it with a monitoring thread that calls the monitor() hook
 * until the process exits or monitoring is stopped. The constructor starts the thread first and
 * waits briefly for it to signal. It then creates the process through a registered
 * MonitoredRuntimeService when an OSGi bundle context holds one, or through the Java runtime
 * otherwise. threadMonitor is shared by both sides: the thread waits on it between polls, and
 * destroy and waitFor notify it so an exit is noticed at once. destroy(int) ends both process and
 * thread and reports through the callback, doing its closing work only while the running flag is
 * still set.
 */
package com.zalnoren.util.process;

import com.zalnoren.util.UtilActivator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A process watched by its own monitoring thread. The process is created
 * through the <code>MonitoredRuntimeService</code> service when one is
 * registered, otherwise through the Java runtime.
 * 
 * @see   MonitoredRuntimeService
 */
public class MonitoredProcess extends Process implements Runnable {
  /**
   * Lock the monitoring thread waits on between polls; notifying it wakes the thread early.
   */
  private final Object threadMonitor = new Object();
  
  protected final Process process;
  
  private final Thread  thread;
  
  private final MonitoredProcessCallback callback;
  
  /**
   * Set by the monitoring thread when it starts and cleared by destroy(int); since only that call
   * clears it, the close callbacks fire at most once.
   */
  private boolean running;
  
  private final boolean runGC;
  
  /**
   * Milliseconds between polls; with Object.wait, zero means waiting until notified.
   */
  private final long    monDelay;
  
  public MonitoredProcess(
    String[]                 args,
    long                     monDelay,
    boolean                  runGC,
    MonitoredProcessCallback callback
  ) throws IOException {
    this(args, null, null, monDelay, runGC, callback);
  }
  
  public MonitoredProcess(
    String[]                 args,
    File                     dir,
    long                     monDelay,
    boolean                  runGC,
    MonitoredProcessCallback callback
  ) throws IOException {
    this(args, null, dir, monDelay, runGC, callback);
  }
  
  public MonitoredProcess(
    String[]                 args,
    String[]                 envp,
    File                     dir,
    long                     monDelay,
    boolean                  runGC,
    MonitoredProcessCallback callback
  ) throws IOException {
    this.monDelay = monDelay;
    this.runGC = runGC;
    
    // The thread is named after the command and started before the process exists; until process
    // is assigned, its loop only waits.
    thread = new Thread(this, args[0]);
    thread.start();
    
    // Gives the thread up to one second to set running, so that destroy(1000) below has something
    // to stop if process creation fails.
    swait(threadMonitor, 1000);
    
    try {
      process = createProcess(args, envp, dir);
    } catch (IOException e) {
      // Creation failed: the monitoring thread is stopped before rethrowing, and because callback
      // is still null here no close callback fires.
      destroy(1000);
      throw e;
    } catch (RuntimeException e) {
      destroy(1000);
      throw e;
    }
    
    this.callback = callback;
  }
  
  public InputStream getErrorStream() {
    return process.getErrorStream();
  }
  
  public InputStream getInputStream() {
    return process.getInputStream();
  }
  
  public OutputStream getOutputStream() {
    return process.getOutputStream();
  }
  
  public final int exitValue() {
    return process.exitValue();
  }
  
  public final void destroy() {
    process.destroy();
  }
  
  public final int waitFor() throws InterruptedException {
    return process.waitFor();
  }
  
  /**
   * Destroys process and its monitoring thread. 
   * 
   * @param destroyTimeout  milliseconds to wait for the monitoring thread to
   *                        finish; no waiting if not positive
   * @return  the exit value or {@link Integer#MIN_VALUE} if not terminated yet
   */
  public final synchronized int destroy(int destroyTimeout) {
    // Captured before the flag is cleared, so the hang callback below fires only for the call that
    // did the closing.
    boolean wasRunning = running;
    if (running) {
      running = false;
      
      try {
        if (thread.isAlive()) {
          if (process != null) {
            process.destroy();
          }
          try { process.getInputStream().close(); } catch (Throwable t) {}
          try { process.getOutputStream().close(); } catch (Throwable t) {}
          try { process.getErrorStream().close(); } catch (Throwable t) {}
          
          synchronized (threadMonitor) { threadMonitor.notifyAll(); }
          // A positive timeout joins the thread; run() passes -1 because the monitoring thread
          // calls this itself and must not join itself.
          if (destroyTimeout > 0) {
            try {
              thread.join(destroyTimeout);
            } catch (InterruptedException e) {
            }
          }
        }
      } finally {
        try {
          MonitoredProcessCallback l = callback;
          if (l != null) l.onClose(this);
        } catch (Throwable t) {}
      }
    }
    // Integer.MIN_VALUE remains when the process is missing or has not exited yet; in the latter
    // case the hang callback is told.
    int ret = Integer.MIN_VALUE;
    if (process != null) {
      try {
        ret = process.exitValue();
      } catch (IllegalThreadStateException t) {
        if (wasRunning) {
          try {
            MonitoredProcessCallback l = callback;
            if (l != null) l.onCloseHang(this);
          } catch (Throwable x) {}
        }
      }
    }
    // Interrupts a thread that is still alive, for example one blocked in monitor() after the join
    // gave up or was skipped.
    if (thread.isAlive()) thread.interrupt();
    if (runGC) System.gc();
    
    return ret;
  }
  
  public final int waitFor(long time) throws InterruptedException {
    // Polls five times over the given span, e.g. time 1000 gives a 200 ms period, then joins the
    // thread for up to one second.
    return waitFor(time, time / 5, 1000);
  }
  
  public final int waitFor(long time, long period, long joinTime) 
  throws InterruptedException {
    int ret = Integer.MIN_VALUE;
    if (time > 0) {
      // A non-positive period falls back to 100 ms; count is the number of polls, e.g. time 250
      // with period 100 gives 2 polls and at most about 200 ms of sleeping.
      final long _period = period <= 0 ? 100 : period;
      final long count  = time / _period;
      int i = 0;
      for (; i < count; ++ i) {
        try {
          ret = process.exitValue();
          break;
        } catch (IllegalThreadStateException t) {}
        Thread.sleep(_period);
      }
    } else {
      // A non-positive time blocks until the process exits.
      ret = process.waitFor();
    }
    
    // Wakes the monitoring thread so it sees the exit now rather than after monDelay, then waits
    // up to joinTime for it to finish.
    synchronized (threadMonitor) { threadMonitor.notifyAll(); }
    if (thread.isAlive()) thread.join(joinTime);
    
    return ret;
  }
  
  public final boolean isRunning() {
    return running;
  }
  
  /**
   * Check the process status.
   */
  public final void run() {
    // Signals the constructor, which waits on threadMonitor for this.
    running = true;
    synchronized (threadMonitor) { threadMonitor.notifyAll(); }
    
    try {
      while (running) {
        // Null until the constructor has created the process.
        if (process != null) {
          monitor();
          
          try {
            process.exitValue();
            
            // After exit, one more pass reads output still left in the streams before the loop
            // ends.
            monitor(); // collect any output
            
            break;
          } catch (IllegalThreadStateException t) {}
        }
        
        // Sleeps monDelay ms or until destroy or waitFor notifies.
        synchronized (threadMonitor) { threadMonitor.wait(monDelay); }
      }
    } catch (Throwable t) {
      // any failure ends monitoring
    } finally {
      // Whatever ends the loop (an exit, a failure in monitor() or a cleared running flag),
      // closing happens here without joining this same thread.
      destroy(-1);
    }
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      String name = getClass().getName();
      sb.append(name.substring(name.lastIndexOf('.') + 1))
        .append("[name=").append(thread.getName())
        .append(", running=").append(running);
      if (!running) {
        try {
          int code = exitValue();
          sb.append(", exit_code=").append(code);
        } catch (IllegalThreadStateException alive) {}
      }
      
      return sb.append(']').toString();
    }
  }
  
  /**
   * Hook run on the monitoring thread on every poll and once more after exit; an exception from it
   * ends monitoring.
   */
  protected void monitor() throws Exception {}
  
  // runtime service
  private Process createProcess(String[] args, String[] envp, File dir) throws IOException {
    MonitoredRuntimeService runtime = null;
    ServiceReference         ref    = null;
    // When the bundle context is null, the Java runtime is used.
    BundleContext            bc     = UtilActivator.bc;
    if (bc != null) {
      ref = bc.getServiceReference(MonitoredRuntimeService.class.getName());
      if (ref != null) {
        runtime = (MonitoredRuntimeService) bc.getService(ref);
      }
    }
    
    try {
      return runtime != null 
        ? runtime.exec(args, envp, dir)
        : Runtime.getRuntime().exec(args, envp, dir);
    } finally {
      // Releases the service reference whether exec succeeds or throws.
      if (ref != null && bc != null) {
        bc.ungetService(ref);
      }
    }
  }
  
  // utilities
  static final boolean swait(Object sync, long time) {
    synchronized (sync) {
      try {
        // Returns true on notify or timeout and false only when interrupted; a time of zero waits
        // until notified.
        sync.wait(time);
        
        return true;
      } catch (InterruptedException e) {
      }
      
      return false;
    }
  }
}
