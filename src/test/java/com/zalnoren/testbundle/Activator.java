package com.zalnoren.testbundle;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundles the tests install: registers a Runnable.
 */
public class Activator implements BundleActivator, Runnable {

  public void start(BundleContext bc) {
    Hashtable props = new Hashtable();
    // Tests can pick this bundle's Runnable with the filter (test.bundle=<symbolic name>).
    props.put("test.bundle", bc.getBundle().getSymbolicName());
    bc.registerService(Runnable.class.getName(), this, props);
  }

  public void stop(BundleContext bc) {
  }

  public void run() {
  }
}
