package com.zalnoren.util.system;

/**
 * A snapshot of the runtime, as SystemService gives it.
 */
public class RuntimeInfo {

  public long freeSpace;
  public long usedSpace;
  public long allSpace;

  public String[] classpath;

  public long memoryUsage;
  public long totalMemory;
  public long freeMemory;

  public ThreadGroupInfo threadsInfo;
}
