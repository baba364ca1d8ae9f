// Stand-in: the API of the mBS framework's resource manager, with just the members putil calls.
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Dictionary;

import org.osgi.framework.Bundle;

public interface ResourceManager {

  public String getContextName(Thread t);

  public float getCpuUsage(Thread t);

  public String[] listContextNames();

  public ExternalizableDictionary getResourceAllocations(String context);

  public ExternalizableDictionary getPolicy();

  public boolean addPolicy(ExternalizableDictionary policy);

  public boolean removePolicy(String[] keys);

  public String switchToObjectContext(Object o);

  public void switchToBundleContext(Bundle b);

  public String getCurrentContextName();

  public String switchToContext(String context);

  public String getBundleContextName(String bundleLocation);

  public Dictionary getResourceRequirements(String contextName);

  public Dictionary getSystemDefaults();
}
