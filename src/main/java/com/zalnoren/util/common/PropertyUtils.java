package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Access to the properties of the framework. The framework falls back to
 * the system properties, which are the ones that are changed here.
 */
public class PropertyUtils {

  public static String getProperty(BundleContext bc, String key, String def) {
    String value = bc != null ? bc.getProperty(key) : System.getProperty(key);
    return value != null ? value : def;
  }

  public static boolean getBoolean(BundleContext bc, String key) {
    return "true".equalsIgnoreCase(getProperty(bc, key, null));
  }

  /**
   * Gives the system properties themselves, so that what is put into them
   * is what the framework returns from then on.
   */
  public static Properties getProperties(BundleContext bc) {
    return System.getProperties();
  }

  public static void setProperty(String key, String value) {
    System.setProperty(key, value);
  }

  public static void removeProperty(String key) {
    System.getProperties().remove(key);
  }
}
