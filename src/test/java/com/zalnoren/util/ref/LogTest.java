/*
 * Starts one Console framework for the whole class, with log levels set beforehand through system
 * properties, and checks where Log and ManagedLog send messages. Each message can go to the
 * LogService, which logged reads back oldest first, and to System.out, which each test captures
 * into its own buffer. The last test starts a second JVM that runs main and checks that the log
 * dispatcher keeps 2000 printed lines in order.
 */
package com.zalnoren.util.ref;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.util.Console;
import com.zalnoren.util.hash.HashIntObjNS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

public class LogTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static Console c;
  static String startOutput;
  /**
   * The real console, kept so that every redirection of System.out can be undone.
   */
  static final PrintStream stdout = System.out;
  /**
   * JUnit makes a new instance for each test, so each test reads only its own console output.
   */
  final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    // These must be set before the Console starts. The global levels are 2 (log errors and
    // warnings) and 1 (print only errors). b.one and b.two override them, and b.two sets no print
    // level.
    System.setProperty("mbs.util.ref.log.level", "2");
    System.setProperty("mbs.util.ref.log.printLevel", "1");
    System.setProperty("mbs.measurements.full", "true");
    System.setProperty("mbs.putil.debug", "true");
    System.setProperty("mbs.putil.console", "true");
    System.setProperty("b.one.logLevel", "4");
    System.setProperty("b.one.logPrintLevel", "3");
    System.setProperty("b.two.logLevel", "1");
    System.setProperty("b.two.measurements", "true");
    ByteArrayOutputStream started = new ByteArrayOutputStream();
    // System.out is redirected only while the Console is built, so startOutput holds just the
    // start messages.
    System.setOut(new PrintStream(started, true));
    c = new Console();
    System.setOut(stdout);
    startOutput = started.toString();
  }

  @AfterClass
  public static void stop() throws Exception {
    c.stop();
  }

  @Before
  public void captureConsole() {
    System.setOut(new PrintStream(out, true));
  }

  @org.junit.After
  public void restoreConsole() {
    System.setOut(stdout);
  }

  /** The messages the LogService has from the bundle, oldest first. */
  static String logged(Bundle b) {
    LogReaderService reader = (LogReaderService) c.service(LogReaderService.class.getName());
    StringBuffer sb = new StringBuffer();
    // LogReaderService.getLog enumerates the newest entry first, and inserting each line at the
    // front turns that into oldest first.
    for (Enumeration e = reader.getLog(); e.hasMoreElements();) {
      LogEntry entry = (LogEntry) e.nextElement();
      // Keeps only this bundle's entries, compared by identity, and drops the framework's own
      // Bundle/Service/Framework event entries.
      if (entry.getBundle() == b && !entry.getMessage().matches("(Bundle|Service|Framework)Event .*")) {
        sb.insert(0, entry.getLevel() + " " + entry.getMessage() + "\n");
      }
    }
    return sb.toString();
  }

  @Test
  public void theBundlesOwnLogAtStart() {
    contains(startOutput, "[DEBUG] [Bundle 0] [Putil Activator] [BEGIN - start method]",
        "[FrameworkAccess] DEBUG 0 [Putil Activator] Creating Thread Pool service took ",
        "PutilActivator.start() method executed for: ");
  }

  @Test
  public void messagesGoToTheLogServiceAndConsoleByLevel() throws Exception {
    Bundle b = c.bundle(tmp.getRoot(), "plain");
    Log log = new Log(b.getBundleContext(), false);
    log.error("e1", new Exception("boom"));
    log.warning("w1", null);
    log.info("i1");
    log.debug("d1", null);
    // With log level 2, only error (1) and warning (2) reach the LogService. info (3) and debug
    // (4) are dropped.
    assertEquals("1 e1\n2 w1\n", logged(b));
    contains(out.toString(), "[ERROR] [Bundle " + b.getBundleId() + "] e1\njava.lang.Exception: boom\n");
    // Print level 1 prints only errors. The exception's stack trace follows the error line.
    assertFalse(out.toString().contains("w1"));

    // Debug on lets the level-4 message through, and console printing is switched on as well.
    log.setDebug(true);
    log.setPrintOnConsole(true);
    log.debug("d2", null);
    contains(logged(b), "4 d2\n");
    contains(out.toString(), "[DEBUG] [Bundle " + b.getBundleId() + "] d2");
    log.close();
    // After close, nothing is expected in either the LogService or the console.
    log.error("after close", null);
    assertFalse(logged(b).contains("after close"));
    assertFalse(out.toString().contains("after close"));
  }

  @Test
  public void eachBundleHasItsOwnLevels() throws Exception {
    Log one = new Log(c.bundle(tmp.getRoot(), "b.one").getBundleContext());
    Log two = new Log(c.bundle(tmp.getRoot(), "b.two").getBundleContext());
    assertEquals(4, one.getLogLevel());
    assertEquals(3, one.getPrintLevel());
    assertEquals(1, two.getLogLevel());
    // b.two sets no print level, so it gets the global print level 1.
    assertEquals(1, two.getPrintLevel());
    Log other = new Log(c.bundle(tmp.getRoot(), "b.other").getBundleContext());
    // A bundle with no properties of its own falls back to the global levels 2 and 1.
    assertEquals(2, other.getLogLevel());
    assertEquals(1, other.getPrintLevel());
  }

  @Test
  public void measurementsTriggersAndFaults() throws Exception {
    Bundle b = c.bundle(tmp.getRoot(), "faulty");
    Log log = new Log(b.getBundleContext());
    log.measure("m1");
    log.trigger("module1");
    // Action 1 is expected to reach the FaultManager with the cause's text appended directly to
    // the message. Action 9 has no cause.
    log.fault(1, "f1", new Exception("cause"));
    log.fault(9, "f2", null);
    contains(out.toString(), "[FrameworkAccess] DEBUG " + b.getBundleId() + " m1\n", "[FrameworkAccess] trigger module1\n",
        "[FaultManager] action 1: f1java.lang.Exception: cause\n", "[FaultManager] action 9: f2\n");
    // Both faults are logged as errors (1). Action 1 gets the FW_RESTART FAULT tag and action 9
    // the plain FAULT tag.
    contains(logged(b), "1 [FW_RESTART FAULT] f1\n", "1 [FAULT] f2\n");
  }

  @Test
  public void managedLogLevelsComeFromConfigAdmin() throws Exception {
    Bundle b = c.bundle(tmp.getRoot(), "managed");
    // Maps the debug level numbers to the configuration keys that switch each level on or off.
    HashIntObjNS mapping = new HashIntObjNS(3);
    mapping.put(2, "NET");
    mapping.put(3, "DB");
    mapping.put(31, "HIGH");
    mapping.put(32, "TOP");
    ManagedLog log = new ManagedLog(b.getBundleContext(), mapping, "test.managed", null);
    ConfigurationAdmin cm = (ConfigurationAdmin) c.service(ConfigurationAdmin.class.getName());
    Configuration conf = cm.getConfiguration("test.managed", null);
    Hashtable props = new Hashtable();
    props.put("DEBUG", Boolean.TRUE);
    props.put("PRINT_ON_CONSOLE", Boolean.TRUE);
    props.put("NET", Boolean.TRUE);
    props.put("DB", Boolean.FALSE);
    props.put("HIGH", Boolean.TRUE);
    props.put("TOP", Boolean.FALSE);
    conf.update(props);
    // ConfigurationAdmin delivers the update asynchronously, so this polls for up to 2 s until
    // level 2 reads as on.
    for (int i = 0; i < 100 && !log.getLevel(2); i++) {
      Thread.sleep(20);
    }
    assertTrue(log.getLevel(2));
    assertFalse(log.getLevel(3));
    assertTrue(log.getLevel(31));
    assertFalse(log.getLevel(32));
    log.logDebug("H", 2, "net message", null);
    log.logDebug("H", 3, "db message", null);
    log.logInfo("H", 3, "info message");
    // A printed message shows the header, then the level's key, then the text, each on its own
    // line. The debug message at level 3 is dropped because DB is false. The info message at level
    // 3 is still printed.
    contains(out.toString(), "[H]\n[NET]\nnet message\n", "[H]\n[DB]\ninfo message\n");
    assertFalse(out.toString().contains("db message"));
    contains(logged(b), "3 [H]\n[DB]\ninfo message\n");

    // With DEBUG false, level 2 is expected to go off even though NET stays true.
    props.put("DEBUG", Boolean.FALSE);
    conf.update(props);
    for (int i = 0; i < 100 && log.getLevel(2); i++) {
      Thread.sleep(20);
    }
    assertFalse(log.getLevel(2));
    log.close();
  }

  /** With mbs.log.usedispatcher=true, the dispatcher (or its flush at the JVM's end) prints every line, in order. */
  @Test
  public void dispatcherKeepsOrderAndLosesNothing() throws Exception {
    // Runs main in a new JVM with the dispatcher on and printing at level 1. stderr is merged into
    // the same stream.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dmbs.log.usedispatcher=true", "-Dmbs.util.ref.log.printLevel=1",
        "-cp", System.getProperty("java.class.path"), LogTest.class.getName()).redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    int i = 0;
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (line.contains("] message ")) {
        // The i++ inside the pattern makes message n match only as the n-th message line, so any
        // reordering fails. The prefix is the printing thread's name, added by main.
        assertTrue(line, line.matches("Log Dispatcher( Flush)?: \\[ERROR\\] \\[Bundle 0\\] message " + i++));
      }
    }
    // All 2000 messages must arrive.
    assertEquals(2000, i);
    // main ends with System.exit(0), so any other code means the child JVM failed.
    assertEquals(0, p.waitFor());
  }

  /** Starts the framework through the launcher and logs, for dispatcherKeepsOrderAndLosesNothing. */
  public static void main(String[] args) throws Exception {
    // Only println(Object) is overridden. Lines printed through it get the current thread's name
    // as a prefix, which the parent test matches.
    System.setOut(new PrintStream(stdout, true) {
      public void println(Object x) {
        super.println(Thread.currentThread().getName() + ": " + x);
      }
    });
    BundleContext bc = com.zalnoren.mbs.launcher.Launcher.start("target/felix-dispatcher-cache", true).getBundleContext();
    Log log = new Log(bc, false);
    for (int i = 0; i < 2000; i++) {
      log.error("message " + i, null);
    }
    // Exits at once after logging, so lines not yet printed can only come out through the
    // dispatcher's flush at the end of the JVM.
    System.exit(0);
  }
}
