package com.zalnoren.util.benchmark;

import com.zalnoren.util.common.PropertyUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * BenchmarkUtil comes to provide simple benchmark information. Note that in
 * order for benchmark data to be valid, precise timer is needed.
 * <p>
 * 
 * Usage: <code>
 *  BenchmarkUtil benchmark = new BenchmarkUtil(bundleContext);
 *  long time = benchmark.begin(&quot;my.entry&quot;);
 *    process();
 *  time = benchmark.end(&quot;my.entry&quot;);
 *  
 *  time = benchmark.begin(&quot;my.another.entry&quot;);
 *    process();
 *  time = benchmark.end(&quot;my.another.entry&quot;);
 *  
 *  Logger.debug(benchmark.toString());
 * </code>
 * 
 * Collecting of data is enabled when the
 * <code>&lt;name&gt;.benchmark</code> property is set, where the name is the
 * given collector name or the BSN of the bundle. It can also be switched
 * through the registered {@link BenchmarkCollector}.
 */
public final class BenchmarkUtil {
  
  static final BenchmarkEntry[] NO_ENTRIES = new BenchmarkEntry[0];
  
  final Map events = new HashMap(10);
  
  // false by default.
  boolean enabled;
  
  private ServiceRegistration reg;
  
  private final String bsn;
  
  private BenchmarkCollector collector;
  
  public BenchmarkUtil(BundleContext bundleContext) {
    this(bundleContext, null);
  }
  
  /**
   * Creates a new instance for the bundle described by the given context. The
   * name is used for checking whether data collection is enabled by checking
   * whether property <code>&lt;name&gt;.benchmark</code> is set or not.
   * 
   * @param bundleContext
   *            the bundle context of the bundle for which one the benchmark is
   *            made
   * @param collectorName
   *            the name of the collector that will be registered, also used
   *            to obtain whether the data collection is enabled or disabled.
   *            If is <code>null</code> then the BSN of the bundle is used.
   */
  public BenchmarkUtil(BundleContext bundleContext, String collectorName) {
    // Without a context, nothing is read or registered: collecting stays disabled, getCollector
    // returns null and close only clears the map.
    if (null == bundleContext) {
      // no context - nothing to read or register
      this.bsn = "-";
      return;
    }
    
    if (collectorName == null) {
      Bundle bundle = bundleContext.getBundle();
      // A missing bundle leaves the name null, so the property is not read and collecting stays
      // off, but the collector is still registered.
      this.bsn = null == bundle ? null : bundle.getSymbolicName();
    } else {
      this.bsn = collectorName;
    }
    
    if (null != this.bsn) {
      // obtain whether collecting data is enabled for this name
      this.enabled = PropertyUtils.getBoolean(bundleContext, bsn+".benchmark");
    }
    
    // The collector works on this instance's own map and flag, so switching it on or off from
    // outside changes begin/end here directly.
    this.collector = new BenchmarkCollector() {
      
      public final void setEnabled(boolean enabled) {
        // Disabling drops all collected data. Enabling keeps whatever the gatherers already hold.
        BenchmarkUtil.this.enabled = enabled;
        if (!BenchmarkUtil.this.enabled) reset();
      }
      
      public void reset() {
        BenchmarkUtil.this.reset();
      }
      
      public boolean isEnabled() {
        return BenchmarkUtil.this.enabled;
      }
      
      public BenchmarkEntry[] getEntries() {
        // The lock makes the copy consistent with concurrent get calls. The array holds the
        // gatherer objects themselves, not copies of their data.
        synchronized (events) {
          if (events.isEmpty()) {
            // One shared empty array is returned for every empty call.
            return NO_ENTRIES;
          }
          
          BenchmarkEntry[] ret = new BenchmarkEntry[events.size()];
          events.values().toArray(ret);
          return ret;
        }
      }
      
      public String getName() {
        return BenchmarkUtil.this.bsn;
      }
      
    };
    
    // Kept so close can unregister it. Registered with no service properties.
    reg = bundleContext.registerService(BenchmarkCollector.class.getName(),
        collector,
        null);
  }
  
  /**
   * Closes the benchmark. Unregisters the collector if registered and drops
   * all collected data.
   */
  public final void close() {
    if (reg != null) {
      
      // unregister this service if registered
      reg.unregister();
      // Cleared so that calling close again does not unregister twice.
      reg = null;
    }
    synchronized (events) {
      events.clear();
    }
  }
  
  /**
   * Starts the collecting of information from a gatherer, accessed by a
   * specified name.
   * 
   * @param event
   *            which gatherer to start.
   * @return the current time, or -1 if collecting is disabled.
   */
  public final long begin(String event) {
    if (!enabled) return -1;
    return get(event).start();
  }
  
  /**
   * Stops the collecting of information from a gatherer, accessed by a
   * specified name.
   * 
   * @param event
   *            the name of the gatherer to stop.
   * @return the collected time since gatherer was last started, or -1 if
   *         collecting is disabled.
   */
  public final long end(String event) {
    if (!enabled) return -1;
    return get(event).end();
  }
  
  /**
   * Starts the collecting of information from a gatherer, accessed by a
   * specified name.
   * 
   * @param event
   *            which gatherer to start.
   * @param timeStamp
   *            the timestamp for which the data was collected
   * @return the timestamp parameter, or -1 if collecting is disabled.
   */
  public final long begin(String event, long timeStamp) {
    if (!enabled) return -1;
    return get(event).start(timeStamp);
  }
  
  /**
   * Stops the collecting of information from a gatherer, accessed by a
   * specified name.
   * 
   * @param event
   *            the name of the gatherer to stop.
   * @param timeStamp
   *            the timestamp for when the data was collected
   * @return the collected time since gatherer was last started, or -1 if
   *         collecting is disabled.
   */
  public final long end(String event, long timeStamp) {
    if (!enabled) return -1;
    return get(event).end(timeStamp);
  }
  
  /**
   * Resets the information for all gatherers.
   */
  public final void reset() {
    synchronized (events) {
      // Gatherers stay in the map and are only reset in place. Only close removes them.
      if (events.isEmpty()) return;
      
      Iterator i = events.values().iterator();
      
      while (i.hasNext()) {
        ((Bench) i.next()).reset();
      }
    }
  }
  
  /**
   * Returns a gatherer by specified name. A new gatherer is created if not
   * present.
   * 
   * @param event
   *            the requested gatherer name.
   * @return a gatherer.
   */
  private final Bench get(String event) {
    synchronized (events) {
      Bench e = (Bench) events.get(event);
      if (e == null) {
        // A gatherer is created on first use of a name, even by end without a prior begin.
        events.put(event, e = new Bench(event));
      }
      return e;
    }
  }
  
  /**
   * Returns the name of the current instance and the average duration of
   * each gatherer.
   * <p>
   * 
   * Information is formated: <code>
   * Benchmark (name): [name1~=X, name2~=Y]
   * </code>
   * 
   * @return Current information for collected data.
   */
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      
      sb.append("Benchmark (").append(bsn).append("): [");
      synchronized (events) {
        for (Iterator i = events.values().iterator(); i.hasNext();) {

          Bench b = (Bench) i.next();
          
          int count = b.getCount();
          // The result is the average duration truncated to three decimals, or 0 with no samples.
          // For example, total 10 over 3 runs gives 10000 / 3 = 3333, then 3.333.
          double p = count <= 0 ? 0 : b.getTotalTime() * 1000 / count / 1000.;
          
          sb.append(b.getName()).append("~=").append(p);
          
          if (i.hasNext()) {
            sb.append(", ");
          }
        }
      }
      return sb.append(']').toString();
    }
  }
  
  public BenchmarkCollector getCollector() {
    return collector;
  }
  
}
