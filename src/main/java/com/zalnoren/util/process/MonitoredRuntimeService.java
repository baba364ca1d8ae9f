package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

/**
 * Service used by <code>MonitoredProcess</code> to create processes when it
 * is registered.
 * 
 * @see   MonitoredProcess
 */
public interface MonitoredRuntimeService {
  Process exec(String[] args, String[] envp, File dir) throws IOException;
  Process exec(String[] args, String[] envp, File dir, boolean runGC) throws IOException;
  
  void    bg(String[] args, String[] envp, File dir) throws IOException;
  void    bg(String[] args, String[] envp, File dir, boolean runGC) throws IOException;
}
