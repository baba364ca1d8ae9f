/*
 * Drives a process as a line-oriented terminal. On the monitoring thread, monitor() reads whole
 * lines from standard output and standard error and hands them to the callback, while write sends
 * bytes to the process input. ioSync links the two sides: each output line is stored as lastLine
 * and announced with notifyAll, so write can wait for the first reply line and skipLines can wait
 * for output to go quiet. The public stream getters throw, so all I/O passes through this class.
 */
package com.zalnoren.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A <code>MonitoredProcess</code> whose output and error streams are read
 * line by line and whose input is written through this class.
 * 
 * @see   MonitoredProcess
 */
public class TerminalMonitoredProcess extends MonitoredProcess {
  /**
   * Guards input writes and lastLine, and carries notifications between the monitoring thread and
   * writers.
   */
  private final Object ioSync = new Object();
  
  private final OutputStream in;
  private final InputStream  out;
  private final InputStream  err;
  
  /*
   * Buffers holding the output and error lines being read.
   */
  private final ByteArrayOutputStream outBuf;
  private final ByteArrayOutputStream errBuf;
  
  /**
   * Time in ms of the last line read from either stream; zero until the first line.
   */
  private long   lastReadTime = 0;
  /**
   * Latest standard output line, cleared by write before it waits for a reply.
   */
  private String lastLine     = null;
  
  /**
   * Positive while a writer waits for a reply; monitor then pauses after each output line so the
   * writer can take it before the next line replaces it.
   */
  private long                       waitResponse;
  private final TerminalMonitoredProcessCallback callback;
  
  public TerminalMonitoredProcess(
    String[]                 args,
    long                     monDelay,
    boolean                  runGC,
    TerminalMonitoredProcessCallback callback
  ) throws IOException {
    this(args, null, null, monDelay, runGC, callback);
  }
  
  public TerminalMonitoredProcess(
    String[]                 args,
    File                     dir,
    long                     monDelay,
    boolean                  runGC,
    TerminalMonitoredProcessCallback callback
  ) throws IOException {
    this(args, null, dir, monDelay, runGC, callback);
  }
  
  public TerminalMonitoredProcess(
    String[]                 args,
    String[]                 envp,
    File                     dir,
    long                     monDelay,
    boolean                  runGC,
    TerminalMonitoredProcessCallback callback
  ) throws IOException {
    // The superclass starts the monitoring thread and also receives this callback for close
    // events.
    super(args, envp, dir, monDelay, runGC, callback);
    
    in   = process.getOutputStream();
    // Taken from the wrapped process directly, since this class's own getters throw.
    out  = process.getInputStream();
    err  = process.getErrorStream();
    
    outBuf = new ByteArrayOutputStream(80);
    errBuf = new ByteArrayOutputStream(80);

    this.callback = callback;
  }
  
  public final long getLastReadTime() {
    return lastReadTime;
  }
  
  public final void skipLines(long lineRate) {
    // Returns once lineRate ms pass with no new line, counting from the last read or, if nothing
    // was read yet, from this call; each new line wakes the wait and moves the deadline. For
    // example, with lineRate 500 and a line read 200 ms ago, it waits on ioSync up to 500 ms and
    // then rechecks.
    long start = System.currentTimeMillis();
    for (;
      System.currentTimeMillis() - (lastReadTime == 0 
          ? start
          : lastReadTime) 
        < lineRate;) {
      // Gives up when interrupted or once the process is no longer running.
      if (!swait(ioSync, lineRate) || !isRunning()) return;
    }
  }
  
  public final void write(String s) throws IOException {
    // Encodes with the platform default charset; -1 means no reply is awaited.
    write(s.getBytes(), -1);
  }
  
  public final String write(String s, long waitResponse) throws IOException {
    return write(s.getBytes(), waitResponse);
  }
  
  public final String write(byte[] bs, long waitResponse) throws IOException {
    String ret = null;
    // Returns the first output line that arrives within waitResponse ms, or null when waitResponse
    // is not positive or no line comes in time.
    synchronized (ioSync) {
      try {
        in.write(bs);
        in.flush();
      } catch (IOException e) {
        // A failed write stops the process and its thread before the error is passed on.
        destroy(1000);
        throw e;
      } catch (RuntimeException e) {
        destroy(1000);
        throw e;
      }
      
      this.waitResponse = waitResponse;
      if (waitResponse > 0) {
        lastLine = null;
        // Releases ioSync while waiting, letting monitor store a line and notify.
        swait(ioSync, waitResponse); // TODO handle interrupted state

        ret = lastLine;
        this.waitResponse = 0; // the lines after the response are not waited for
        ioSync.notifyAll(); // end another waiting
      }
    }
    
    return ret;
  }
  
  /**
   * @see   MonitoredProcess#getInputStream()
   */
  public InputStream getInputStream() {
    throw new RuntimeException("not allowed");
  }
  
  /**
   * @see   MonitoredProcess#getOutputStream()
   */
  public OutputStream getOutputStream() {
    throw new RuntimeException("not allowed");
  }
  
  /**
   * @see   MonitoredProcess#getErrorStream()
   */
  public InputStream getErrorStream() {
    throw new RuntimeException("not allowed");
  }
  
  protected final void monitor() throws Exception {
    // readLine blocks until a line terminator or end of stream, so a partial line without a
    // terminator holds the monitoring thread until more data arrives.
    while (out.available() > 0) {
      lastReadTime = System.currentTimeMillis();
      String line = readLine(out, outBuf);
      // The callback runs before the line is published and outside ioSync.
      if (callback != null) callback.onOutLine(line, this);
      
      synchronized (ioSync) {
        lastLine = line;
        
        ioSync.notifyAll(); // exit any waiting

        // Holds this thread until the writer takes the line and notifies, or until waitResponse ms
        // pass.
        if (waitResponse > 0) {
          swait(ioSync, waitResponse); // TODO handle interrupted state
        }
      }
    }
    
    // Error lines go only to the callback and never become lastLine or wake a writer.
    while (err != null && err.available() > 0) {
      lastReadTime = System.currentTimeMillis();
      String line = readLine(err, errBuf);
      if (callback != null) callback.onErrLine(line, this);
    }
  }
  
  // utilities
  static final String readLine(
    InputStream          is, 
    ByteArrayOutputStream sb
  ) throws IOException {
    int ch;
    int next = 0;
    for (;;) {
      ch = is.read();
      
      // A line ends at \n, \r or end of stream, and the terminator is not kept.
      if (ch == '\n') {
        next = '\r';
        break;
      } else if (ch == '\r') {
        next = '\n';
        break;
      } else if (ch == -1) {
        break;
      }
      
      sb.write(ch);
    }
    
    // Decodes with the platform default charset; at end of stream with nothing buffered this gives
    // an empty string.
    String ret = sb.toString();
    sb.reset();
    
    // Consumes the partner of a two-byte terminator, so \r\n or \n\r count as one line end; e.g.
    // "ab\r\ncd" yields "ab" and then "cd". The check runs only when bytes are already available,
    // so it never blocks.
    if (next != 0) {
      if (is.available() > 0) {
        // Relies on the stream supporting mark and reset to put back a byte that starts the next
        // line.
        is.mark(1);
        ch = is.read();
        if (ch != next && ch != -1) {
          is.reset(); // the first character of the next line, or its end
        }
      }
    }
    
    return ret;
  }
}
