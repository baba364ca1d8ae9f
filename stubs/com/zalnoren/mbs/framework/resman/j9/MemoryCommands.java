// Stand-in: the API of the J9 VM's memory space commands, with just the members putil calls.
package com.zalnoren.mbs.framework.resman.j9;

import java.io.PrintStream;

public interface MemoryCommands {

  public void printAllMemorySpaceSegments(PrintStream out);

  public void printCommonMemorySpacesInfo(PrintStream out);

  public void printObjectsOfMemorySpace(String id, PrintStream out, boolean withReferrers);

  public void printMemorySpaceSegmentsOf(String id, PrintStream out);
}
