package com.zalnoren.util.system;

import java.util.Dictionary;

/**
 * Information about the framework, the JVM and the OS.
 */
public interface SystemService {

  /**
   * @param type 0 framework, 1 JVM, 2 OS, 3 all
   */
  public Dictionary getProperties(byte type);

  /**
   * @param type 0 threads, 1 classpath, 2 memory, 3 all, 4 platform
   */
  public RuntimeInfo getRuntimeInfo(byte type);
}
