package com.zalnoren.util.ref;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.time.Time;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A class for logging purposes. The clients of this class can specify different
 * log levels, bundle context and a throwable. The Log class is meant to be used
 * by the core platform components. The debug
 * information and the information about the entering in the different methods
 * of the core components should be logged with this class.
 * <p>
 * The <code>com.zalnoren.util.ref.Log</code> class doesn't make much sense
 * without a running LogService.
 * <p>
 * By default the log parameters like log level and print level will be
 * initialized from the following properties:
 * <ul>
 * <li>mbs.util.ref.log.printLevel - determines the log level of the messages
 * that should be printed on the console;
 * <li>mbs.util.ref.log.level - determines the log level of the messages that
 * will be redirected to the logservice;
 * </ul>
 */
public class Log
    implements ServiceTrackerCustomizer, LogInterface, PrivilegedDispatcher {

// Log levels
  // Constants defined locally instead of the Log Service defined ones.
  public static final int ERR = 1;
  public static final int WARN = 2;
  public static final int INFO = 3;
  public static final int DEBUG = 4;
  
  /**
   * Print level value meaning "follow the current log level"; getPrintLevel() and msg() resolve it
   * to logLevel at the time of the call.
   */
  static final int MATCH_LOG_LEVEL = 100;

  /**
   * Declared above the static block because the block calls it; Java runs static initializers in
   * textual order.
   */
  protected static SecurityUtil securityUtil = new SecurityUtil();
  
  // Console output for the messages permitted by the print level.
  private static final Logger console = Log.initLogger();
    
// Configuration
  /**
   * The default value of the log level.
   */
 public static final int DEFAULT_LOG_LEVEL;

  /**
   * The default value of the print level.
   */
  public static final int DEFAULT_PRINT_LEVEL;
   
  public static final boolean DEFAULT_MEASUREMENTS;

// Private
  // Configuration
  public boolean debug;
  private int logLevel = DEFAULT_LOG_LEVEL;
  private int printLevel = DEFAULT_PRINT_LEVEL;
  private boolean measurements = DEFAULT_MEASUREMENTS;
  private MicroBench bench;

  // LogService
  private ServiceTracker logTracker;
  LogService log;
  ServiceReference logRef;
  private boolean isClosed = false;
  
  // Framework
  protected final BundleContext bc;
  private long bundleId = 0;
  private static Vector logs = new Vector(20);
  private static Log listener;

  // framework access
  private static FrameworkAccess frameworkAccess = null;
  private static ServiceReference frameworkAccessRef = null;
  private static Log provider = null;
  
  // fault manager
  private static FaultManager fm;
  private static ServiceReference fmRef = null;
  private static Log fmProvider = null;

  // Privileged
  private static final byte INIT_LISTENER = 0;
  private static final byte GET_SERVICE = 1;

  // Static Initializer
  static {

    boolean debug = false;                      // default log level flag
    boolean printOnConsole = false;             // default print level flag
    boolean measurements = false;
    
    // Load the system properties if they are not available yet
    if (UtilActivator.sysprops == null) {
      // Filled before the _bool and _int reads below.
      UtilActivator.sysprops = securityUtil.getProperties();
    } 
    
    debug = _bool("mbs.util.ref.log.debug");
    printOnConsole = _bool("mbs.util.ref.log.printOnConsole");
    measurements = _bool("mbs.measurements.full") ||
                   _bool("mbs.measurements.bundles");

    {
      int defaultLogLevel = Log.INFO;
      int defaultPrintLevel = 0;

      defaultLogLevel = _int("mbs.util.ref.log.level",
        defaultLogLevel); // Default default log Level
      defaultPrintLevel = _int("mbs.util.ref.log.printLevel",
        defaultPrintLevel); // Default default print Level

      // The debug flag overrides any configured mbs.util.ref.log.level.
      if (debug) {
        defaultLogLevel = Log.DEBUG;
      }
      // Copies the final log level, so debug plus printOnConsole prints DEBUG messages, and level
      // 2 plus printOnConsole prints levels 1 and 2.
      if (printOnConsole) {
        defaultPrintLevel = defaultLogLevel;
      }

      // Each final is assigned exactly once, here, after both overrides.
      DEFAULT_LOG_LEVEL = defaultLogLevel;
      DEFAULT_PRINT_LEVEL = defaultPrintLevel;

    }
    DEFAULT_MEASUREMENTS = measurements;

  }


  /**   
   * Same as Log(BundleContext bc) but gets the BundleContext from the
   * supplied Class object.
   * If more then once measurement is performed take a look at the methods
   * of this class that measures the time on different points of the execution.
   * @param clazz
   * As Class object some of the implementations get the BundleContext of this
   * class needed for their initialization.
   */

  public Log(Class clazz) {
    // clazz must be loaded from a bundle; FrameworkUtil.getBundle returns null otherwise and this
    // line throws NullPointerException.
    this(FrameworkUtil.getBundle(clazz).getBundleContext(), true);
  }

  /**
   * This constructor has been overloaded with one more boolean parameter. This
   * parameter should be used for optimization. In case it is false the
   * lookups for the bundle specific properties for log levels and
   * measurements are not done. One of the situations
   * where the value should be true is in case of local bundle logs, because
   * there the properties are usually available, and another situation is
   * the loglevel without bundlename.
   * @param clazz
   * As Class object some of the implementations get the BundleContext of this
   * class needed for their initialization.
   */
  public Log(Class clazz, boolean initLogLevels) {
    this(FrameworkUtil.getBundle(clazz).getBundleContext(), initLogLevels);
  }

  /**
   * Creates a new instance of a log with the supplied bundle context
   * representing a client bundle. The provided BundleContext
   * comes usually from the Activator of the bundle.
   * <br>
   * <p>
   * The bundle has special measurements methods that can be used to
   * measure the execution time of certain parts of the code in a period of time.
   * This could be achieved by setting a system property equal to:
   * <br><br>
   *   <code>
   *   bundle.measurements=true
   *   </code>
   * <br><br>
   * Where bundle is the symbolic name of the bundle you want to measure.
   */
  public Log(final BundleContext bc) {
    this(bc, true);
  }

  /**
   * This constructor has been overloaded with one more boolean parameter. This
   * parameter should be used for optimization. In case it is false the
   * lookups for the bundle specific properties for log levels and
   * measurements are not done. One of the situations
   * where the value should be true is in case of specific bundles logs, because
   * there the properties are usually available, and another situation is
   * the loglevel without bundlename.
   * @param bc
   */
  public Log(final BundleContext bc, final boolean initLogLevels) {
    super();
    //Tick
    if (UtilActivator.startup && (null != UtilActivator.points)) {
        UtilActivator.points[0] = Time.getTick();
    }
    Bundle b = null;
    if (initLogLevels && (bc != null)) {
      b = bc.getBundle();
      final String name = (b != null)? b.getSymbolicName(): "";
      // getSymbolicName() can return null; the levels then stay at the defaults.
      if (name != null) {
        final PrivilegedActionImpl action = new PrivilegedActionImpl(); // sets the levels of this Log
        action.setIt(name);
        // Privileged so the property reads work under a security manager whatever the caller's
        // permissions.
        AccessController.doPrivileged(action);
      }
    }
    // Must follow the action above, which may switch measurements on for this bundle.
    if (measurements) {
      bench = new MicroBench();
    }
    //Tick
    if (UtilActivator.startup && (null != UtilActivator.points)) {
        UtilActivator.points[1] = Time.getTick();
    }
    this.bc = bc;
    if (bc != null) {     // BundleContext known

      if (b == null) {  // Bundle not well known
        b = bc.getBundle();
      }
      if (b != null) {  // Bundle known
        bundleId = b.getBundleId();
      }

      // The logs lock guards logs, listener and the shared service fields. The first Log with a
      // context becomes the listener that owns the one LogService tracker used by all Logs.
      synchronized (logs) { // Check if listener opened
        if (listener == null) {
          this.initListener();
        }
        logs.addElement(this); // Add self to known Logs
      }

    }
    else {  // BundleContext unknown

      // Logs without a context are never added to logs and never reach a LogService; they print to
      // the console only.
      bundleId = 0; // zero means unknown or common log

    }
    //Tick
    if (UtilActivator.startup && (null != UtilActivator.points)) {
        UtilActivator.points[2] = Time.getTick();
    }

  }

// API

  /**
   * Determines whether debug messages are printed on the console.
   */
  public boolean getPrintOnConsole(){
    // True only if the effective print level is DEBUG.
    return printLevel == DEBUG || (printLevel == MATCH_LOG_LEVEL && logLevel == DEBUG);
  }

  /**
   * Sets whether messages are printed on the console.
   */
  public void setPrintOnConsole(final boolean value) {
    // true selects MATCH_LOG_LEVEL, not DEBUG, so getPrintOnConsole() reports true only while the
    // log level is DEBUG.
    this.setPrintLevel(value ? MATCH_LOG_LEVEL: DEFAULT_PRINT_LEVEL);
  }

  /**
   * Sets the log level.
   */
  public final void setLogLevel(final int logLevel) {
    this.logLevel = logLevel;
    debug = DEBUG == logLevel;
  }

  /**
   * Returns the log level.
   */
  public final int getLogLevel() {
    return this.logLevel;
  }

  /**
   * Sets the print level.
   */
  public final void setPrintLevel(final int logLevel) {
    this.printLevel = logLevel;
  }

  /**
   * Returns the print level.
   */
  public final int getPrintLevel() {
    return printLevel == MATCH_LOG_LEVEL ? logLevel : printLevel;
  }

  /**
   * Returns whether this log is in debug mode.
   */
  public boolean getDebug() {
    return DEBUG == logLevel;
  }

  /**
   * Sets the debug mode.
   */
  public void setDebug(final boolean value) {
    // false restores DEFAULT_LOG_LEVEL, not the per-bundle level read in the constructor.
    this.setLogLevel(value ? DEBUG : DEFAULT_LOG_LEVEL);
  }

  /**
   * Closes this log and releases the services it holds.
   * <p>
   * Messages sent to this log after this call are ignored.
   */
  public void close() {
    // A Log without a context was never added to logs and holds no services.
    if (bc != null) {
      synchronized (logs) {
        this.close0();
      }
    }
  }

  public void trigger(String module) {
      final FrameworkAccess acc = this.initFwAccess();
      // No effect while no FrameworkAccess service is registered.
      if (acc != null) {
          acc.trigger(module);
      }
  }
    
  /**
   * Sends a debug message string to the log.
   */
  public void debug(final String str, final Throwable ex) {
    msg(DEBUG, str, ex);
  }

  /**
   * Sends an error message string to the log.
   *
   * @param str the error message to be logged
   */
  public void error(final String str, final Throwable ex) {
    msg(ERR, str, ex);
  }

  /**
   * Sends a warning message string to the log.
   *
   * @param str the warning message to be logged.
   */
  public void warning(final String str, final Throwable ex) {
    msg(WARN, str, ex);
  }

  /**
   * Sends an information message string to the log.
   *
   * @param str the information message to be logged.
   */
  public void info(final String str) {
    msg(INFO, str, null);
  }

  /**
   * Sends a measurements message string to the framework access service, or
   * as a debug message if that service is not available, when measurements
   * are switched on. No effect otherwise.
   *
   * @param msg the measurements message to be logged.
   */
  public void measure(final String msg) {

     if (!measurements) {
       return;
     } else {
        final FrameworkAccess acc = this.initFwAccess();
        if (acc != null) {
            // Sent as "DEBUG <bundleId> <msg>".
            acc.log("DEBUG " + bundleId + " " + msg, false);
        } else {
            this.debug(msg, null);
        }
     }
  }

  public void fault(int action, String str, Throwable exc) {
      String actionMsg = "[FAULT] ";
      this.initFaultManager();
      // Actions 0 to 4 pick a tag; any other value keeps "[FAULT] ". The error is logged before
      // the fault manager is called.
      switch (action) {
          case 0:
              actionMsg = "[LOG FAULT] ";
              break;
          case 1:
              actionMsg = "[FW_RESTART FAULT] ";
              break;
          case 2:
              actionMsg = "[FW_CLEAN_RESTART FAULT] ";
              break;
          case 3:
              actionMsg = "[OS_RESTART FAULT] ";
              break;
          case 4:
              actionMsg = "[OS_CLEAN_RESTART FAULT] ";
              break;      
      }
      this.error(actionMsg + str, exc);
      if (fm != null) {
          // The exception text is appended to str with no separator.
          fm.fault(action, exc == null? str: str + exc.toString());
      }
  } 

// Statistics/Measurement Methods

  /**
   * Starts an event.
   * @param event the name of the event.
   * @see com.zalnoren.util.ref.Log#end(String)
   */
  public final void begin(final String event) {

    // bench exists only if measurements were on when this Log was built.
    if (bench == null) {
      return;
    }
    bench.begin(event);
  }

  /**
   * Ends an event.
   * @param event the name of the event.
   * @see com.zalnoren.util.ref.Log#begin(String)
   */
  public final long end(final String event) {

      if (bench == null) {
          return 0;
      }
    return bench.end(event);
  }

  /**
   * Prints the statistics data - every event with its count (how many times it
   * has been executed), total and average execution time at the moment.
   */
  public void printMeasurements() {

    if (bench != null && measurements) {
        measure(bench.toString());
    }
  }

  /*
   * Zeroes all internal counters.
   */
  public final void resetMeasurements() {

    if (bench != null) {
      bench.reset();
    }
  }
// Internal

  private final FrameworkAccess initFwAccess() {
    // The FrameworkAccess service is shared by all Logs. The Log that obtained it is the provider
    // and releases it in close0(). A missing reference is looked up again on every call.
    synchronized (logs) {
      if ((frameworkAccessRef == null) &&
            (bc != null)) {
          frameworkAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
          if (frameworkAccessRef != null) {
              frameworkAccess = (FrameworkAccess) bc.getService(frameworkAccessRef);
              provider = this;
          }
      }
    
      return frameworkAccess;
    }
  }

  /**
   * Called from close0() with logs held.
   */
  private final void deinitFrameworkAccess() {
      if (frameworkAccessRef != null) {
        bc.ungetService(frameworkAccessRef);
      }
          frameworkAccessRef = null;
          frameworkAccess = null;
          provider = null;
  }

  /**
   * Shared like the framework access. The lookup repeats until a FaultManager is found, and
   * fmProvider owns the service use.
   */
  private void initFaultManager() {
      if (fm == null && bc != null) {
          fmRef = bc.getServiceReference(FaultManager.class.getName());
          if (fmRef != null) {
              fm = (FaultManager)bc.getService(fmRef);
              fmProvider = this;
          }
      }
  }
  
  private void deinitFaultManager() {
      if (fmRef != null) {
          bc.ungetService(fmRef);
      }
      fmRef = null;
      fm = null;
      fmProvider = null;
  }
  /**
   * Called with listener == null under the logs lock. IllegalStateException propagates so close0()
   * can drop a candidate with an invalid context. Other failures only warn and leave listener
   * null, so the next constructor retries.
   */
  private final void initListener() { // listener == null

    try {
      securityUtil.doPrivileged(this, Log.INIT_LISTENER, this);
    } catch (final IllegalStateException ise) {
      throw ise;
    } catch (final Throwable ignore) {
      
      if (UtilActivator.log != null) {
        UtilActivator.log.warning("Error initializing listener!", ignore);
      }
      
    }
  }

  /**
   * addingService() returns the reference, so the tracker hands out ServiceReferences, not
   * services. Each Log then gets the service through its own context.
   */
  void initListener0() {
    synchronized (logs) {
      this.logTracker = new ServiceTracker(
        bc, "org.osgi.service.log.LogService", this);
      this.logTracker.open();
      listener = this;
    }
  }

  /**
   * Caches one service per Log, keyed by reference. When the tracker's reference changes, the old
   * one is released first. Any failure is rethrown as IllegalStateException, which msg() treats as
   * a dead context.
   */
  private final LogService getService()
    throws IllegalArgumentException {
    if (bc == null) {
      return null;
    }

    LogService log = null;
    ServiceReference logRef;

    synchronized (logs) {
      logRef = (ServiceReference) listener.logTracker.getService();
      if (logRef == this.logRef) {
        return this.log;
      }
      if (this.logRef != null) {
        bc.ungetService(this.logRef);
      }
      this.log = null;
      this.logRef = null;
    }

    if (logRef == null) {
      return null;
    }

    // Runs outside the lock; getService0() resolves a race with another thread.
    try {
      log = (LogService) securityUtil.doPrivileged(this, Log.GET_SERVICE, logRef);
    } catch (final Exception e) {
      throw e instanceof IllegalStateException
        ? (IllegalStateException) e: new IllegalStateException(e.toString());
    }

    return log;
  }

  LogService getService0(final ServiceReference logRef) {

    // Another thread may have cached a service since the lock was released. The extra get is then
    // ungot so the usage count stays balanced.
    LogService log = (LogService) bc.getService(logRef);
    if (log == null) {
      return null;
    }
    boolean unget = false;
    synchronized (logs) {
      if (this.log == null) {
        this.log = log;
        this.logRef = logRef;
      }
      else {
        log = this.log;
        unget = true;
      }
    }
    if (unget) {
      bc.ungetService(logRef);
    }
    return log;
  }

  /**
   * Checks whether the listener's bundle has stopped: getBundle() on an invalid context throws
   * IllegalStateException. If so, the listener is closed so tracking passes to another Log.
   */
  private final void testClose() {
    synchronized (logs) {
      if (listener == null) {
        return;  // Listener has been closed already - nothing to do
      }
      try { // Try to get the BundleContext of the Listener's Bundle
        listener.bc.getBundle();
        return;  // No exception on getBundle()
      }
      catch (final IllegalStateException ise) { // Listener's Bundle dead
        listener.close0();  // Close it from here because no other reference is hold
      }
    }
  }

  /**
   * Caller must hold logs. This Log is removed first so it cannot be picked as its own successor.
   * Returns whether any listener remains.
   */
  private final boolean close0() {  // synchronized (logs)
    logs.removeElement(this);
    Log ls;
    isClosed = true;
    if (listener == this) {
      try {
        logTracker.close();
        logTracker = null;
      } catch(final IllegalStateException ise) {}
      ls = null;
      // Candidates whose initListener() throws IllegalStateException are dropped from logs. If
      // none succeeds, listener ends up null.
      while (logs.size() > 0) {
        ls = (Log) logs.elementAt(0);
        try {
          ls.initListener();
          break;  // Found good new listener
        }
        catch (final IllegalStateException ise) { // This listener's Bundle dead
          logs.removeElementAt(0);
          ls = null;
        }
      }
      listener = ls;
    }
    if (provider == this) {
      deinitFrameworkAccess();
    }
    if (fmProvider == this) {
        deinitFaultManager();
    }
    if (logRef != null) {
      try {
        bc.ungetService(logRef);
      } catch (final IllegalStateException ise) {}
    }
    log = null;
    logRef = null;
    return listener != null;
  }

  final void msg(final int level, final String message,
                 final Throwable exception) {
       
    // A closed log drops messages, including console output.
    if (isClosed) return;
    LogService logService = null;

    // Lower numbers are more severe. With logLevel INFO (3), ERR, WARN and INFO go to the
    // LogService and DEBUG does not.
    if (level <= logLevel) {
      try {
        if (null != (logService = this.getService())) {
          try {
            logService.log(level, message, exception);
          }catch (final IllegalStateException ise) {
            // The service or its bundle went away; check whether the listener is still alive.
            this.testClose();
          }
        } else {
          this.testClose();
        }
      }catch(final IllegalStateException ise) {
        // getService() failing means this Log's own context is invalid.
        synchronized (logs) {
          this.close0();
        }
      }
    }
    // Independent of the LogService branch. Print level 0 prints nothing because the levels start
    // at 1.
    if(level <= (printLevel == MATCH_LOG_LEVEL ? logLevel : printLevel)) {
      // Log to console if the printLevel permits..
      console.log(level, -1L, bundleId, message, exception);
    }
  }

  public final Object addingService(final ServiceReference reference) {
    return reference;
  }

  public final void modifiedService(final ServiceReference reference, final Object service) {
  }

  public final void removedService(final ServiceReference reference, final Object service) {
  }

  public static final boolean security() {
    return UtilActivator.security;
  }

  // PrivilegedDispatcher Implementation
  public final Object dispatchPrivileged(final int type, final Object arg1,
                                   final Object arg2, final Object arg3,
                                   final Object arg4) throws Exception {
    // Unknown types return null.
    switch(type) {
      case INIT_LISTENER: {
        this.initListener0();
        return null;
      }
      case GET_SERVICE: {
        return this.getService0((ServiceReference) arg1);
      }
    }
    return null;
  }

// Initialization Methods

  // properties

  private static final int _int(final String prop, final int def) {
    return UtilActivator.getInteger(prop, def, false);
  }

  private static final boolean _bool(final String prop) {
    return UtilActivator.getBoolean(prop);
  }

  private static final Logger initLogger() {
    Logger o = null;

    try {
      // Any failure creating the async logger falls back to the console logger.
      if (UtilActivator.getBoolean("mbs.log.usedispatcher")) {
        o = AsyncLogger.getInstance();
      }
    } catch (final Throwable x) {
    }

    if (o == null) {
        o =  ConsoleLogger.getInstance();
    }

    // The console logger filters nothing; msg() does the filtering.
    o.setDebugOn(true); // Special Logger configuration. Log everything
    return o;
  }



  class PrivilegedActionImpl implements PrivilegedAction {
    private String name = null;

    void setIt(final String name) {
      this.name = name;
    }

    /**
     * Per-bundle keys, e.g. symbolic name "a.b" reads "a.b.logLevel", "a.b.logPrintLevel" and
     * "a.b.measurements".
     */
    public Object run() {
        setLogLevel(_int(name + ".logLevel", DEFAULT_LOG_LEVEL));
        setPrintLevel(_int(name + ".logPrintLevel", DEFAULT_PRINT_LEVEL));

        // A bundle property can switch measurements on but cannot switch off a global default of
        // true.
        measurements = _bool(name + ".measurements") || DEFAULT_MEASUREMENTS;

        return null;
      }
  }

}
