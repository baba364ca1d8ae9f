// Stand-in: the API of the mBS framework's FrameworkAccess service, with just the members putil calls.
package com.zalnoren.mbs.framework.access;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public interface FrameworkAccess {

  public void trigger(String module);

  public void log(String msg, boolean flag);

  public void clearStorageGarbage(PrintStream out);

  public boolean debug(String[] levels, PrintStream out);

  public void flushDumps();

  public boolean isLazyServiceReferenced(ServiceReference ref);

  public Bundle installBundleFromFile(String location, boolean isMainStorage) throws Exception;

  public void updateBundle(Bundle b, String url, boolean keep, PrintStream out) throws Exception;

  public int getLazyState(Bundle b);

  public void setResolvable(boolean flag, Bundle b) throws Exception;
}
