// Stand-in for the mBS framework's resource manager, working on what the JVM and Felix have: a
// context for each installed bundle, named by its location (the system bundle's is the
// framework's), the current context kept per thread, CPU usage from the threads' CPU time, and a
// policy dictionary that starts with the mbs.resman.* system properties.
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ResourceManagerStandIn implements ResourceManager {
  private static final String PREFIX = "mbs.resman.";

  private final BundleContext bc;
  private final Map contexts = new WeakHashMap();
  private final ExternalizableDictionary policy = new ExternalizableDictionary(8);
  private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

  public ResourceManagerStandIn(BundleContext bc) {
    this.bc = bc;
    for (Enumeration e = System.getProperties().keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.startsWith(PREFIX)) {
        policy.put(key, System.getProperty(key));
      }
    }
  }

  public synchronized String getContextName(Thread t) {
    String name = (String) contexts.get(t);
    return name != null ? name : bc.getBundle(0).getLocation();
  }

  public String getCurrentContextName() {
    return getContextName(Thread.currentThread());
  }

  /** @return the context the thread was in */
  public synchronized String switchToContext(String context) {
    if (getBundleContextName(context) == null) {
      throw new IllegalArgumentException("No such context: " + context);
    }
    String old = getCurrentContextName();
    contexts.put(Thread.currentThread(), context);
    return old;
  }

  public String switchToObjectContext(Object o) {
    Bundle b = FrameworkUtil.getBundle(o.getClass());
    if (b == null || b.getLocation().equals(getCurrentContextName())) {
      return null;
    }
    return switchToContext(b.getLocation());
  }

  public void switchToBundleContext(Bundle b) {
    switchToContext(b.getLocation());
  }

  /** @return the CPU time of the thread, in percent of the time the JVM has run */
  public float getCpuUsage(Thread t) {
    long cpu = threads.getThreadCpuTime(t.getId());
    long up = ManagementFactory.getRuntimeMXBean().getUptime();
    return cpu <= 0 || up <= 0 ? 0 : cpu / (up * 10000f);
  }

  public String[] listContextNames() {
    Bundle[] bundles = bc.getBundles();
    String[] names = new String[bundles.length];
    for (int i = 0; i < bundles.length; i++) {
      names[i] = bundles[i].getLocation();
    }
    return names;
  }

  /** @return the number of threads running in the context and their CPU usage */
  public ExternalizableDictionary getResourceAllocations(String context) {
    if (getBundleContextName(context) == null) {
      return null;
    }
    ThreadGroup root = Thread.currentThread().getThreadGroup();
    while (root.getParent() != null) {
      root = root.getParent();
    }
    Thread[] all = new Thread[root.activeCount() + 16];
    int n = root.enumerate(all);
    int count = 0;
    float cpu = 0;
    for (int i = 0; i < n; i++) {
      if (context.equals(getContextName(all[i]))) {
        count++;
        cpu += getCpuUsage(all[i]);
      }
    }
    ExternalizableDictionary d = new ExternalizableDictionary(2);
    d.put("num_threads", Integer.valueOf(count));
    d.put("cpu_usage", Float.valueOf(cpu));
    return d;
  }

  public ExternalizableDictionary getPolicy() {
    ExternalizableDictionary copy = new ExternalizableDictionary(policy.size() + 1);
    copy.putAll(policy);
    return copy;
  }

  public boolean addPolicy(ExternalizableDictionary p) {
    policy.putAll(p);
    return true;
  }

  public boolean removePolicy(String[] keys) {
    boolean removed = false;
    for (int i = 0; i < keys.length; i++) {
      removed |= policy.remove(keys[i]) != null;
    }
    return removed;
  }

  public String getBundleContextName(String bundleLocation) {
    return bc.getBundle(bundleLocation) != null ? bundleLocation : null;
  }

  /** @return null: no bundle has requirements of its own here */
  public Dictionary getResourceRequirements(String contextName) {
    return null;
  }

  public Dictionary getSystemDefaults() {
    return getPolicy();
  }
}
