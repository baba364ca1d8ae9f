/*
 * Runs real shell commands through MonitoredProcess and TerminalMonitoredProcess and checks what
 * they report: the exit code, the running state, destroy, and the stdout and stderr lines passed
 * to a callback. Each test builds its own Callback. It then waits on the callback's latch or polls
 * its vectors, because close events and output lines reach the callback while the test is already
 * waiting.
 */
package com.zalnoren.util.process;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessTest {

  static class Callback implements TerminalMonitoredProcessCallback {
    /**
     * Counted down by onClose, so a test can wait a bounded time for the end of the process.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Vector is synchronized, so the test can read its size while lines are still being added.
     */
    final Vector lines = new Vector();
    final Vector errors = new Vector();
    int hangs;

    public void onClose(MonitoredProcess p) {
      closed.countDown();
    }

    public void onCloseHang(MonitoredProcess p) {
      hangs++;
    }

    public void onOutLine(String line, TerminalMonitoredProcess p) {
      lines.add(line);
    }

    public void onErrLine(String line, TerminalMonitoredProcess p) {
      errors.add(line);
    }
  }

  @Test
  public void theEndOfAProcessIsReported() throws Exception {
    Callback cb = new Callback();
    MonitoredProcess p = new MonitoredProcess(new String[] {"sh", "-c", "exit 3"}, 20, false, cb);
    assertTrue(cb.closed.await(5, TimeUnit.SECONDS));
    // The shell script ends with exit 3, so waitFor is expected to give back 3.
    assertEquals(3, p.waitFor());
    assertFalse(p.isRunning());
    assertEquals("MonitoredProcess[name=sh, running=false, exit_code=3]", p.toString());
  }

  @Test
  public void destroyEndsALongProcess() throws Exception {
    Callback cb = new Callback();
    MonitoredProcess p = new MonitoredProcess(new String[] {"sleep", "30"}, 20, false, cb);
    Thread.sleep(100);
    assertTrue(p.isRunning());
    // The process still has about 30 seconds to run, so this 200 ms wait is expected to time out
    // and give Integer.MIN_VALUE.
    assertEquals(Integer.MIN_VALUE, p.waitFor(200));
    int code = p.destroy(2000);
    assertTrue(cb.closed.await(5, TimeUnit.SECONDS));
    assertFalse(p.isRunning());
    // The code is the failure message, so a wrong exit value shows up in the report.
    assertTrue(String.valueOf(code), code != 0);
  }

  @Test
  public void terminalWritesLinesAndReadsTheAnswers() throws Exception {
    Callback cb = new Callback();
    // For each input line the script echoes "got <line>" unless the line is quiet, prints a, an
    // empty line and b after more, and writes "err <line>" to stderr.
    TerminalMonitoredProcess p = new TerminalMonitoredProcess(
        new String[] {"sh", "-c", "while read l; do [ \"$l\" = quiet ] || echo \"got $l\";"
            + " [ \"$l\" = more ] && printf 'a\\n\\nb\\n'; echo \"err $l\" >&2; done"}, 20, false, cb);
    assertEquals("got one", p.write("one\n", 3000));
    assertEquals("got two", p.write("two\n", 3000));
    // quiet makes the script print nothing on stdout, so no answer arrives within 300 ms and write
    // is expected to return null.
    assertNull("no answer", p.write("quiet\n", 300));
    assertEquals("got more", p.write("more\n", 3000));
    // Polls for at most 100 × 20 ms = 2 s, until the 6 stdout lines and 4 stderr lines have all
    // arrived.
    for (int i = 0; i < 100 && (cb.lines.size() < 6 || cb.errors.size() < 4); i++) {
      Thread.sleep(20);
    }
    // The empty line printed by printf is expected as an empty string, between a and b.
    assertEquals("[got one, got two, got more, a, , b]", cb.lines.toString());
    assertEquals("[err one, err two, err quiet, err more]", cb.errors.toString());
    try {
      p.getInputStream();
      fail();
    } catch (RuntimeException e) {
      assertEquals("not allowed", e.getMessage());
    }
    p.destroy(2000);
    assertTrue(cb.closed.await(5, TimeUnit.SECONDS));
  }
}
