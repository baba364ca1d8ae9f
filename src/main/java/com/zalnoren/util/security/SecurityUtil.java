/*
 * Runs lookups inside AccessController.doPrivileged. Each public getter passes a type code and its
 * arguments to the private run, which switches on the code inside a PrivilegedAction. doPrivileged
 * instead hands a caller's type and single argument to a PrivilegedDispatcher inside a
 * PrivilegedExceptionAction.
 */
package com.zalnoren.util.security;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs the calls that need the privileges of the utilities inside
 * AccessController.doPrivileged.
 */
public class SecurityUtil {

  /**
   * These codes select a branch in run. Any code other than PROPERTIES or METHODS falls to the
   * service branch.
   */
  private static final int PROPERTIES = 0;
  private static final int METHODS = 1;
  private static final int SERVICE = 2;

  public SecurityUtil() {
  }

  /**
   * @param ignored not used: each call runs privileged
   */
  public SecurityUtil(boolean ignored) {
  }

  public Properties getProperties() {
    return (Properties) run(PROPERTIES, null, null);
  }

  public Method[] getMethods(Class c) {
    return (Method[]) run(METHODS, c, null);
  }

  public Object getService(ServiceReference ref, BundleContext bc) {
    return run(SERVICE, ref, bc);
  }

  public Object doPrivileged(final PrivilegedDispatcher d, final int type, final Object arg1) throws Exception {
    try {
      return AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          return d.dispatchPrivileged(type, arg1, null, null, null);
        }
      });
    } catch (PrivilegedActionException e) {
      // Rethrows the dispatcher's own exception rather than the wrapper.
      throw e.getException();
    }
  }

  private Object run(final int type, final Object arg1, final Object arg2) {
    return AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        switch (type) {
          case PROPERTIES:
            return System.getProperties();
          case METHODS:
            return ((Class) arg1).getMethods();
          // This branch handles SERVICE. arg1 is the reference and arg2 the context, in the order
          // getService passes them.
          default:
            return ((BundleContext) arg2).getService((ServiceReference) arg1);
        }
      }
    });
  }
}
