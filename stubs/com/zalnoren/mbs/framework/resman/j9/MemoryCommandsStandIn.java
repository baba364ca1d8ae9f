// Stand-in for the J9 VM's memory space commands, answered from the JVM's memory pools: the pools
// are the memory spaces, numbered from 0, and their usage is what the segments show.
package com.zalnoren.mbs.framework.resman.j9;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

public class MemoryCommandsStandIn implements MemoryCommands {

  public void printAllMemorySpaceSegments(PrintStream out) {
    List pools = ManagementFactory.getMemoryPoolMXBeans();
    for (int i = 0; i < pools.size(); i++) {
      print(i, (MemoryPoolMXBean) pools.get(i), out);
    }
  }

  public void printCommonMemorySpacesInfo(PrintStream out) {
    out.println("Heap: " + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
    out.println("Non-heap: " + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
  }

  /** The JVM does not tell which objects live in a pool. */
  public void printObjectsOfMemorySpace(String id, PrintStream out, boolean withReferrers) {
    pool(id);
    throw new IllegalArgumentException("The objects of a memory space are not known on this JVM.");
  }

  public void printMemorySpaceSegmentsOf(String id, PrintStream out) {
    print(Integer.parseInt(id), pool(id), out);
  }

  private MemoryPoolMXBean pool(String id) {
    int i = Integer.parseInt(id);
    List pools = ManagementFactory.getMemoryPoolMXBeans();
    if (i < 0 || i >= pools.size()) {
      throw new IllegalArgumentException("There is no memory space " + id + ".");
    }
    return (MemoryPoolMXBean) pools.get(i);
  }

  private void print(int id, MemoryPoolMXBean pool, PrintStream out) {
    MemoryUsage u = pool.getUsage();
    out.println(id + " " + pool.getName() + " (" + pool.getType() + "): used " + u.getUsed() + ", committed "
        + u.getCommitted() + ", max " + u.getMax());
  }
}
