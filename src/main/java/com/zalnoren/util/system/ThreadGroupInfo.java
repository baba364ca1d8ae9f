package com.zalnoren.util.system;

/**
 * A snapshot of a thread group: its threads as "name, priority", and its
 * sub-groups.
 */
public class ThreadGroupInfo {

  public String name;
  public String[] activeThreads;
  public ThreadGroupInfo[] subGroupsInfo;
}
