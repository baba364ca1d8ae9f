// Stand-in for the mBS framework's FrameworkAccess service, working on what Felix has: bundles
// installed in place through reference:file: URLs, resolving switched off by a resolver hook,
// lazy states read from the bundles, and the debug levels kept as they are set.
package com.zalnoren.mbs.framework.access;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class FrameworkAccessStandIn implements FrameworkAccess, ResolverHookFactory, ResolverHook {
  private final BundleContext bc;
  private final Set debugLevels = new TreeSet();
  private final Vector unresolvable = new Vector();

  public FrameworkAccessStandIn(BundleContext bc) {
    this.bc = bc;
  }

  public void trigger(String module) {
    System.out.println("[FrameworkAccess] trigger " + module);
  }

  public void log(String msg, boolean flag) {
    System.out.println("[FrameworkAccess] " + msg);
  }

  public void clearStorageGarbage(PrintStream out) {
    out.println("The storage garbage is cleared.");
  }

  /** The given levels are the ones on from now, 0 switches all off; with no level given they stay. */
  public boolean debug(String[] levels, PrintStream out) {
    Set given = new TreeSet();
    for (int i = 0; i < levels.length; i++) {
      try {
        given.add(Integer.valueOf(levels[i]));
      } catch (NumberFormatException e) {
        // an option, which putil reports itself
      }
    }
    if (!given.isEmpty()) {
      debugLevels.clear();
    }
    if (!given.contains(Integer.valueOf(0))) {
      debugLevels.addAll(given);
    }
    out.println("Framework debug levels on: " + debugLevels);
    return !debugLevels.isEmpty();
  }

  public void flushDumps() {
    System.out.println("[FrameworkAccess] The dumps are flushed.");
  }

  public boolean isLazyServiceReferenced(ServiceReference ref) {
    Bundle b = ref.getBundle();
    return b != null && getLazyState(b) == 3;
  }

  public Bundle installBundleFromFile(String location, boolean isMainStorage) throws Exception {
    String url = location.startsWith("file:") ? location : new File(location).toURI().toString();
    return bc.installBundle("reference:" + url);
  }

  public void updateBundle(Bundle b, String url, boolean keep, PrintStream out) throws Exception {
    b.update(url == null ? null : new URL(url).openStream());
    out.println("Bundle #" + b.getBundleId() + " is updated from " + (url == null ? b.getLocation() : url)
        + (keep ? ", its data files kept." : "."));
  }

  /** @return 3 when the bundle waits for its lazy activation, else 0 */
  public int getLazyState(Bundle b) {
    return b.getState() == Bundle.STARTING
        && Constants.ACTIVATION_LAZY.equals(b.getHeaders().get(Constants.BUNDLE_ACTIVATIONPOLICY)) ? 3 : 0;
  }

  public void setResolvable(boolean flag, Bundle b) throws Exception {
    Long id = Long.valueOf(b.getBundleId());
    unresolvable.remove(id);
    if (!flag) {
      unresolvable.addElement(id);
    }
    System.out.println("[FrameworkAccess] Bundle #" + id + " is " + (flag ? "resolvable." : "not resolvable."));
  }

  public ResolverHook begin(Collection triggers) {
    return this;
  }

  public void filterResolvable(Collection candidates) {
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      if (unresolvable.contains(Long.valueOf(((BundleRevision) it.next()).getBundle().getBundleId()))) {
        it.remove();
      }
    }
  }

  public void filterSingletonCollisions(BundleCapability singleton, Collection collisionCandidates) {
  }

  public void filterMatches(BundleRequirement requirement, Collection candidates) {
  }

  public void end() {
  }
}
