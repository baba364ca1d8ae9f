/*
 * Bootstraps the utility bundle. start() loads the framework properties, sets up logging, and
 * builds the thread pool, timer, system and parser services, either as its own instances or by
 * tracking an external ThreadPoolManager when mbs.putil.disableDefaultTPT is true. It then
 * registers ACC, measurement and benchmark services and may run a parser startup script. Static
 * fields publish the context, log and services to the rest of the utility code. The activator also
 * listens for PluggableCommands services and the framework STARTED event, and stop() tears
 * everything down along the same two-mode split.
 */
package com.zalnoren.util;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.benchmark.BenchmarkMetatypeImpl;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.impl.acc.ACCAdminImpl;
import com.zalnoren.util.impl.parser.ParserServiceImpl;
import com.zalnoren.util.impl.system.SystemServiceImpl;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.impl.tpt.threadpool.TPServiceFactory;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.impl.tpt.timer.TimerFactory;
import com.zalnoren.util.impl.tpt.timer.TimerServiceFactory;
import com.zalnoren.util.measurements.MeasurementAdmin;
import com.zalnoren.util.measurements.impl.MeasurementAdminImpl;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * General activator for all Utility services.
 */
public class UtilActivator implements FrameworkListener, ServiceListener, BundleActivator {
  /**
   * mbs.putil.disableDefaultTPT=true makes putil track an external ThreadPoolManager
   * instead of registering its own thread pool and timer.
   */
  public static boolean disableDefaultTPT = false;

  /**
   * Created and opened only when disableDefaultTPT is true, and closed in stop() in that same
   * mode.
   */
  private static ServiceTracker threadPoolServiceTracker = null;

  /**
   * Manager chosen by the tracker customizer: the first non-null one tracked, replaced only when
   * that one is removed.
   */
  private static ThreadPoolManager threadPoolManager = null;
  
  /**
   * The reference to the general declared ThreadPoolManager. Uses the
   * service referenced by the ThreadPoolManager class.
   */
  public static ThreadPoolFactoryImpl thMan;

  /**
   * ThreadPool service registration.
   */
  private ServiceRegistration thManReg;

  private ServiceRegistration accAdminReg;
  /**
   * Kept so stop() can dispose it after its registration is withdrawn.
   */
  private ACCAdminImpl acc;
  
  /**
   * Created only in the default thread-pool mode, and also published through TimerRef.timer until
   * stop() clears both.
   */
  public static TimerFactory timer;

  private ServiceRegistration timerReg;

  /**
   * Used internally to implement the System service.
   */
  static SystemServiceImpl systemService;

  private ServiceRegistration systemReg;

  /**
   * Package-visible because the inner runnable and the service listener call it after start()
   * returns.
   */
  ParserServiceImpl parserService;

  private ServiceRegistration parserReg;

  /**
   * Stays null when no ResourceManager is registered at start or when the lookup throws.
   */
  public static ResourceManager resourceManager;

  private ServiceReference resourceManagerRef;

  public static TransactionManager transactionManager;

  private ServiceRegistration measureAdminServiceReg;
  private ServiceRegistration benchmarkMetatypeReg;
  private BenchmarkMetatypeImpl bencmarkImpl;
  
  /**
   * Used to log running status of the utilities
   */
  public static Log log;
  
  /**
   * Used to set debug level, read from mbs.putil.debug.level.
   */
  public static int debugLevel = 1;

  /**
   * The current bundle context.
   */
  public static BundleContext bc;

  /**
   * The debug used for Log bundle.
   */
  public static boolean LOG_DEBUG;

  /**
   * Whether startup time measurements are enabled.
   */
  public static boolean startup;
  
  /**
   * Contains time of the last event plus current tick
   */
  static long[] time = null;
  
  /**
   * Intermediate values
   */
  public static long[] points = null;

  /**
   * The system properties obtained at start.
   */
  public static Properties sysprops =  null;

  /**
   * Whether the org.osgi.service.condpermadmin.ConditionalPermissionAdmin
   * service was available at start.
   */
  public static boolean security = false;
  
  /**
   * Requires startup to be true, since time is null otherwise. time[0] holds the tick of the last
   * checkpoint; it moves to time[1], time[0] takes the current tick, and the difference is logged.
   * Example: time[0]=100 and the new tick is 130, so the log shows "msg: 30".
   */
  static void timeLog(String msg) {
    time[1] = time[0];
    log.measure(msg + ": " + ((time[0] = Time.getTick()) - time[1]));
  }
  
  /**
   * Runs the startup script off the activator thread when a pool is available.
   */
  private class CommandsRunnable implements Runnable {
    String prop;
    
    public CommandsRunnable(String prop) {
      this.prop = prop;
    }

    public void run() {
      parserService.executePerformed(new String[] {prop}, true, System.out);
    }
  }
  
  /**
   * Yields true only for the value "true" in any letter case; a missing property, null sysprops or
   * any other text gives false.
   */
  public static boolean getBoolean (String name) {
    String val = sysprops != null ? sysprops.getProperty(name) : null;
    return (val != null && val.equalsIgnoreCase("true"));
  }
  
  public static boolean getBoolean (String name, Properties sysprops) {
    String val = sysprops != null ? sysprops.getProperty(name) : null;
    return (val != null && val.equalsIgnoreCase("true"));
  }

  /**
   * Inverse default: true unless the property reads "false" in any case, and also true when the
   * Properties object is null.
   */
  public static boolean getBooleanRev (String name, Properties sysprops) {
    return (sysprops == null || !"false".equalsIgnoreCase(sysprops.getProperty(name)));
  }

  /**
   * Returns def when the property is absent, and then writes def back as text if put is set. Any
   * failure, such as text like "abc" failing Integer.parseInt or a null sysprops, is caught and
   * also yields def.
   */
  public static int getInteger (String name, int def, boolean put) {
    try {
      String val = sysprops.getProperty(name);
      if(val == null) {
        if (put) {
          sysprops.put(name, Integer.toString(def));
        }
        return def;
      }
      return Integer.parseInt(val);
    } catch (Throwable nfe) {
      return def;                    
    }
  }
  
  public void start(BundleContext bc) throws BundleException {
    // Must come first, because every getBoolean/getInteger call below reads sysprops.
    sysprops = PropertyUtils.getProperties(bc);
    disableDefaultTPT = getBoolean("mbs.putil.disableDefaultTPT");
    UtilActivator.bc = bc;
    // The tracker opens before the parser setup, so a manager found now is already in
    // threadPoolManager when the startup script picks a pool.
    if (disableDefaultTPT) {
      threadPoolServiceTracker = new ServiceTracker(bc,
          ThreadPoolManager.class.getName(), new ThreadPoolServiceTrackerCustomizer());
      threadPoolServiceTracker.open();
    }
    startup = getBoolean("mbs.measurements.full") || getBoolean("mbs.measurements.bundles");
    if (startup) {
      // time[0] is the last checkpoint, time[1] the previous one, and time[2] keeps the start tick
      // for the total logged at the end.
      long tmp = Time.getTick();
      time = new long[] {tmp, 0, tmp};
      points = new long[3];
    }
    try {
      log = new Log(bc, false);
      LOG_DEBUG = getBoolean("mbs.putil.debug");
      log.setDebug(LOG_DEBUG);
      log.setPrintOnConsole(getBoolean("mbs.putil.console"));
      debugLevel = getInteger("mbs.putil.debug.level", 1, false);

      // Logs the gaps between start and points[0], then between consecutive points entries, and
      // finally resets time[0] to now so the next timeLog measures only the steps that follow.
      if (startup) {
        log.debug("[Putil Activator] [BEGIN - start method]", null);
        log.measure(NLS.fmt("[Putil Activator] [BEGIN - Log instance] Loading referent classes took: {0}",
          String.valueOf(points[0] - time[0])));
        log.measure(NLS.fmt("[Putil Activator] Getting system props, bundle id and log service took: {0}",
          String.valueOf(points[1] - points[0])));
        log.measure(NLS.fmt("[Putil Activator] Init Log took: {0}",
          String.valueOf(points[2] - points[1])));
            
        time[1] = time[0];
        time[0] = points[2];
        log.measure(NLS.fmt("[Putil Activator] [END - Log instance] Creating log instance took: {0}",
          String.valueOf(time[0] - time[1])));
        time[0] = Time.getTick();
      }

      // The security flag records only whether a ConditionalPermissionAdmin reference exists at
      // this moment.
      security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
      // The resource manager is optional; failures while obtaining it are ignored.
      try {
        this.resourceManagerRef = bc.getServiceReference(
          ResourceManager.class.getName());
        if (this.resourceManagerRef != null) {
          resourceManager = (ResourceManager)bc.getService(this.resourceManagerRef);
        }
      } catch (Exception e) {}
        
      if (startup) {
        timeLog("[Putil Activator] Getting Resource Manager Service took ");
      }
      // Unlike the resource manager, this lookup is not guarded separately; an exception here
      // reaches the outer catch and fails the start.
      ServiceReference r = bc.getServiceReference(TransactionManager.class.getName());
      if (r != null) 
        transactionManager = (TransactionManager)bc.getService(r);

      Bundle b = bc.getBundle();
      String bundleName = TPTUtil.getName(b);
      if (!disableDefaultTPT) {
        thMan = ThreadPoolManagerImpl.getThreadFactory(bundleName, log, resourceManager);
        if (startup) {
          timeLog("[Putil Activator] Creating Thread Pool service took ");
        }
        // One TPServiceFactory is registered under both the ThreadPoolManager and
        // ThreadPoolFactory names.
        thManReg = bc.registerService(new String[] {ThreadPoolManager.class.getName(), ThreadPoolFactory.class.getName()}, new TPServiceFactory(), null);
      }
      acc = new ACCAdminImpl();
      accAdminReg = bc.registerService(ACCAdmin.class.getName(), acc, null);
      if (startup) {
        timeLog("[Putil Activator] Registering Thread Pool service took ");
      }
      if (!disableDefaultTPT) {
        timer = TimerServiceFactory.newTimerFactory(bundleName, thMan);
        if (startup) {
          timeLog("[Putil Activator] Creating Timer service took");
        }

        int i = getInteger("mbs.util.threadpool.inactiveTime", 1200, false); // seconds
        timerReg = bc.registerService(Timer.class.getName(), 
                                      new TimerServiceFactory(), null);
        // Registers the thread pool for periodic notification at that interval.
        timer.addNotifyListener(ThreadPoolManagerImpl.threadPool, Thread.NORM_PRIORITY, Timer.PERIODICAL_TIMER, i * 1000L, 0);

        TimerRef.timer = timer;
        if (startup) {
          timeLog("[Putil Activator] Registering Timer service took ");
        }
      }
      
      systemService = new SystemServiceImpl(bc);
      if (startup) {
        timeLog("[Putil Activator] Creating System Service took ");
      }
      systemReg = bc.registerService(SystemService.class.getName() , systemService, null);
      if (startup) {
        timeLog("[Putil Activator] Registering System Service took ");
      }
      //System Plugable Commands
      if(startup) {
        timeLog("[Putil Activator] Creating System Plugable took");
      }

      parserService = new ParserServiceImpl();
      if (startup) {
        timeLog("[Putil Activator] Creating Parser Service took");
      }
      // ParserServiceImpl keeps its context and pool statically; in tracking mode the tracker
      // customizer supplies the pool instead.
      ParserServiceImpl.setBundleContext(bc);
      if (!disableDefaultTPT) {
        ParserServiceImpl.setThreadPoolManager(thMan);
      }
      // Built-in command groups are told apart only by the proxy number: 1 for info, 2 for fw, 3
      // for tm, 4 for resman, 5 for driver and 6 for backup.
      parserService.addCommands("info", new PluggableCommandsProxy(1));
      if (startup) {
        timeLog("[Putil Activator] Adding System Plugable to Parser Service took ");
        //Default Framework Plugable commands
        timeLog("[Putil Activator] Creating Default Framework Plugable took ");
      }

      parserService.addCommands("fw", new PluggableCommandsProxy(2));
      if (startup) {
        timeLog("[Putil Activator] Adding Default Framework to Parser Service took ");
      }
      parserReg = bc.registerService(ParserService.class.getName() ,parserService, null);
      // If onfwstart is set, the script is deferred to the framework STARTED event, but only when
      // mbs.storage.empty is also set; otherwise it is not run from here at all. Without onfwstart
      // it runs now, on a pool thread if newthread is set and a pool exists, or else synchronously
      // on the starting thread.
      String prop = UtilActivator.sysprops.getProperty("mbs.parser.startup");
      if (prop != null) {
        boolean onFWStart = PropertyUtils.getBoolean(bc, "mbs.parser.startup.onfwstart");
        boolean isClean = PropertyUtils.getBoolean(bc, "mbs.storage.empty");
        if (onFWStart) {
          if (isClean) {
            bc.addFrameworkListener(this);
          }
        } else {
          boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");
          // In tracking mode the pool may still be null if no external manager has appeared, which
          // forces the synchronous path.
          ThreadPoolManager pool = disableDefaultTPT ? threadPoolManager : thMan;
          if (newThread && pool != null) {
            pool.execute(new CommandsRunnable(prop), "Framework Startup Script");
          } else {
            parserService.executePerformed(new String[] {prop}, true, System.out);
          }
        }
      }
      if (startup) {
        timeLog("[Putil Activator] Registering Parser Service took ");
      }
      String filter = "(objectclass=" + PluggableCommands.class.getName() + ")";
      // The listener is added before the existing registrations are scanned, so no
      // PluggableCommands service registered during start goes unseen.
      bc.addServiceListener(this, filter);
      if (startup) {
        timeLog("[Putil Activator] Adding service listener took");
      }
      try {
        ServiceReference[] services = bc.getServiceReferences(
          PluggableCommands.class.getName(), null);
        // getServiceReferences returns null rather than an empty array when nothing matches.
        if (services != null && services.length > 0) {
          for (int j = 0; j < services.length; j++) {
            parserService.addCommands(services[j]);
          }
        }
      } catch (Exception e) {
        log.error("[Putil Activator] Could not get references to the registered pluggable commands.", null);
      }
      // Logs the total since time[2], then drops both arrays; no timeLog call may follow.
      if (startup) {
        timeLog("[Putil Activator] Collecting plugable commands took");
        log.measure(NLS.fmt("[Putil Activator] [END - start method] PutilActivator.start() method executed for: {0}",
          String.valueOf(time[0] - time[2])));
        points = null;
        time = null;
      }
      // The tm commands are added only if a TransactionManager reference is found again at this
      // point.
      ServiceReference tmRef = bc.getServiceReference("com.zalnoren.mbs.services.transaction.TransactionManager"); 
      if (tmRef != null) {
        parserService.addCommands("tm", new PluggableCommandsProxy(3));
      }
      if (resourceManager != null) {
        parserService.addCommands("resman", new PluggableCommandsProxy(4));
      }
      //registering of the Driver default pluggable commands
      parserService.addCommands("driver", new PluggableCommandsProxy(5));
              
      //Registering Backup pluggable commands
      ServiceReference bkRef = bc.getServiceReference("com.zalnoren.mbs.services.backup.BackupAdmin");
      if(bkRef != null) { 
        parserService.addCommands("backup", new PluggableCommandsProxy(6));
      }

      // Start Measure Admin
      Hashtable props = new Hashtable(1, 1.0f);
      // A ranking of 10 lets this MeasurementAdmin win over lower-ranked ones in default service
      // lookups.
      props.put(Constants.SERVICE_RANKING, Integer.valueOf(10));
      measureAdminServiceReg = bc.registerService(MeasurementAdmin.class.getName(), new MeasurementAdminImpl( bc), props);
      
      Hashtable properties = new Hashtable (2);
      // The service PID lets Configuration Admin deliver configuration to this ManagedService.
      properties.put(Constants.SERVICE_PID, BenchmarkMetatypeImpl.PID);
      bencmarkImpl = new BenchmarkMetatypeImpl();
      // Started before registration, so it is ready when configuration or metatype callbacks
      // arrive.
      bencmarkImpl.start(bc);
      benchmarkMetatypeReg = bc.registerService(new String[] {ManagedService.class.getName(), 
                                                              MetaTypeProvider.class.getName()}, 
                                                bencmarkImpl, properties);
    } catch (Throwable ee) {
      // Any Throwable is logged and rethrown as a BundleException, so the framework sees the start
      // as failed.
      log.error("[Putil Activator] An error has occurred while starting ZalnoRen Utility Bundle." , ee);
      throw new BundleException ("Error while starting ZalnoRen Utililty Bundle!", ee);
    }

  }

  /**
   * Mirrors the two modes of start(): the own pool and timer are unregistered before their
   * factories are stopped, while tracking mode only closes the tracker.
   */
  public void stop(BundleContext bc) throws BundleException {
    try {
      if (!disableDefaultTPT) {
        thManReg.unregister();
        timer = null;
        TimerRef.timer = null;
        timerReg.unregister ();
        TimerServiceFactory.stopTimer();
        TPServiceFactory.stopThreadPool();
        thMan = null;
      } else {
        threadPoolServiceTracker.close();
        threadPoolServiceTracker = null;
        threadPoolManager = null;
      }
      systemReg.unregister();
      systemService = null;
      // The listener is removed before the parser goes away, so serviceChanged cannot reach a
      // released or null parser.
      bc.removeServiceListener(this);
      parserReg.unregister();
      ParserServiceImpl.clearCommands();
      // Aliases are saved before the static manager is dropped, so they persist across restarts.
      if (ParserServiceImpl.aliasesManager != null) {
        ParserServiceImpl.aliasesManager.saveAliases();
        ParserServiceImpl.aliasesManager = null;
      }
      parserService.release();
      parserService = null;
      // The ACC, measurement and benchmark steps check for null, so they are skipped when start()
      // did not reach them.
      if (measureAdminServiceReg != null) {
        measureAdminServiceReg.unregister();
        measureAdminServiceReg = null;
      }
      if (accAdminReg != null) {
        accAdminReg.unregister();
        acc.dispose();
        accAdminReg = null;
      }
      if (bencmarkImpl != null) {
        bencmarkImpl.stop(bc);
      }
      if (benchmarkMetatypeReg != null) {
        benchmarkMetatypeReg.unregister();
        benchmarkMetatypeReg = null;
      }
    } catch (Throwable e) {
      log.error("[Putil Activator] An error has occurred while stopping ZalnoRen Utility Bundle." , e);
      throw new BundleException ("Error while stopping ZalnoRen Utililty Bundle!", e);
    } finally {
      log.close();
      log = null;
    }
  }

  public static SystemService getSystemService () {
    return systemService;
  }

  /**
   * Keeps the parser's command set in step with PluggableCommands services; MODIFIED events and
   * all other types are ignored.
   */
  public void serviceChanged(ServiceEvent event) {
    ServiceReference reference = event.getServiceReference();
    switch (event.getType()) {
    case ServiceEvent.REGISTERED:
      parserService.addCommands(reference);
      break;
    case ServiceEvent.UNREGISTERING:
      parserService.removeCommands(reference);
      break;
    }
  }

  /**
   * Only the STARTED event acts, and the listener removes itself first so the script runs once.
   * The script name is read through bc.getProperty here, not from sysprops.
   */
  public void frameworkEvent(FrameworkEvent event) {
    if (event.getType() != FrameworkEvent.STARTED) {
      return;
    }
    bc.removeFrameworkListener(this);
    boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");
    String prop = bc.getProperty("mbs.parser.startup");
    ThreadPoolManager pool = disableDefaultTPT ? threadPoolManager : thMan;
    if (prop != null) {
      if (newThread && pool != null) {
        pool.execute(new CommandsRunnable(prop), "Framework Startup Script");
      } else {
        parserService.executePerformed(new String[] {prop}, true, System.out);
      }
    }
  }
  
  /**
   * Adopts the first non-null ThreadPoolManager as the shared one and hands it to the parser;
   * later ones are held by the tracker as spares.
   */
  class ThreadPoolServiceTrackerCustomizer implements ServiceTrackerCustomizer {
    public Object addingService(ServiceReference reference) {
      ThreadPoolManager threadPool = (ThreadPoolManager)bc.getService(reference);
      if (threadPool != null && threadPoolManager == null) {
        threadPoolManager = threadPool;
        ParserServiceImpl.setThreadPoolManager(threadPool);
      }
      return threadPool;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * When the active manager leaves, the tracker's remaining service, or null if none is left,
     * becomes current and the parser is updated. ungetService balances the getService done in
     * addingService.
     */
    public void removedService(ServiceReference reference, Object service) {
      if (service == threadPoolManager) {
        threadPoolManager = (ThreadPoolManager)threadPoolServiceTracker.getService();
        ParserServiceImpl.setThreadPoolManager(threadPoolManager);
      }
      bc.ungetService(reference);
    }
  }
}
