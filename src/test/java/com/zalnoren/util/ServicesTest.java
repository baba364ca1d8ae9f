/*
 * Integration tests that start the launcher's framework and console, install bundles made of only
 * a manifest, and use the utility services through each installed bundle's own context: thread
 * pool, timer, system information, ACC admin, measurements and benchmark collectors. start() sets
 * system properties before building the Console, so the framework started there can read them.
 * stop() clears them again, so each test gets a fresh framework with the same settings. Because
 * the services work on their own threads, many checks poll with short sleeps rather than asserting
 * at once.
 */
package com.zalnoren.util;

import static com.zalnoren.util.Console.awaitSize;
import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.benchmark.BenchmarkMetatypeImpl;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.measurements.MeasurementAdmin;
import com.zalnoren.util.measurements.MeasurementEntry;
import com.zalnoren.util.measurements.Measurements;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class ServicesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Console c;

  @Before
  public void start() throws Exception {
    // These must be set before new Console(), because the framework reads them as it starts, and
    // the framework falls back to system properties.
    System.setProperty("mbs.util.threadpool.inactiveTime", "1");
    System.setProperty("user.bundle.benchmark", "true");
    c = new Console();
  }

  @After
  public void stop() throws Exception {
    // accAdminKeepsContextsAndThreadIds already stops the framework itself, so stop it only if it
    // is still active.
    if (c.fw.getState() == Bundle.ACTIVE) {
      c.stop();
    }
    System.clearProperty("mbs.util.threadpool.inactiveTime");
    System.clearProperty("user.bundle.benchmark");
  }

  /**
   * Goes through the bundle's own context so that each bundle gets its own instance; for example,
   * the thread pools of bundles one and two are different objects.
   */
  static Object service(Bundle b, Class type) {
    BundleContext bc = b.getBundleContext();
    return bc.getService(bc.getServiceReference(type.getName()));
  }

  @Test
  public void threadPoolRunsJobsOnNamedThreadsThatEndWhenIdle() throws Exception {
    Bundle one = c.bundle(tmp.getRoot(), "one");
    Bundle two = c.bundle(tmp.getRoot(), "two");
    ThreadPoolManager p1 = (ThreadPoolManager) service(one, ThreadPoolManager.class);
    ThreadPoolManager p2 = (ThreadPoolManager) service(two, ThreadPoolManager.class);
    assertNotSame(p1, p2);
    // Each job counts down and then waits for the other, so both count down only if the pool runs
    // them on two threads at the same time. If both went to one thread, the first job would block
    // it for 5 seconds and the await below would fail.
    final CountDownLatch both = new CountDownLatch(2);
    final Vector threads = new Vector();
    Runnable job = new Runnable() {
      public void run() {
        threads.add(Thread.currentThread());
        both.countDown();
        try {
          both.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
      }
    };
    p1.execute(job, "Job");
    p2.execute(job, "Job");
    assertTrue("the jobs run at the same time", both.await(5, TimeUnit.SECONDS));
    Vector names = new Vector();
    // Polls for up to 250 × 20 ms = 5 s until a job's thread has been renamed "Idle Pool Thread",
    // the name a Worker takes back after its job.
    for (int i = 0; i < 250 && !names.contains("Idle Pool Thread"); i++) {
      Thread.sleep(20);
      names.clear();
      for (int j = 0; j < threads.size(); j++) {
        names.add(((Thread) threads.get(j)).getName());
      }
    }
    assertTrue(names.toString(), names.contains("Idle Pool Thread"));
    contains(c.type("info.th"), "Idle Pool Thread");
    // Each job added its thread exactly once, so there are two entries.
    assertEquals(names.toString(), 2, names.size());

    // After 2.2 s the timer has notified the pool, which ends the threads that were idle then. The
    // assert only requires that not both are still alive.
    Thread.sleep(2200);
    assertFalse("idle threads end at the timer's notification",
        ((Thread) threads.get(0)).isAlive() && ((Thread) threads.get(1)).isAlive());
    final Vector name = new Vector();
    p2.execute(new Runnable() {
      public void run() {
        name.add(Thread.currentThread().getName());
      }
    }, "Named");
    awaitSize(name, 1);
    // ThreadPoolFactoryImpl appends the bundle suffix to the job's name, so the thread is named
    // "Named (Bundle <id of two>)".
    assertEquals("Named (Bundle " + two.getBundleId() + ")", name.get(0));
    // rstp ends the idle threads. The 100 ms sleep gives both earlier workers time to leave run().
    contains(c.type("rstp"), "The idle threads of the Thread Pool Manager are reset.");
    Thread.sleep(100);
    assertFalse(((Thread) threads.get(0)).isAlive() || ((Thread) threads.get(1)).isAlive());

    // a job that leaves its thread interrupted: the thread goes idle and takes the next job
    final Vector ran = new Vector();
    // The job leaves its thread's interrupt flag set. The Worker's wait() then throws
    // InterruptedException, which it catches, and it waits again instead of ending.
    Runnable interrupting = new Runnable() {
      public void run() {
        ran.add(Thread.currentThread());
        Thread.currentThread().interrupt();
      }
    };
    p1.execute(interrupting, "Interrupting");
    awaitSize(ran, 1);
    Thread worker = (Thread) ran.get(0);
    // Waits until the worker is parked in wait(), so the second job is handed to an idle Worker
    // rather than to a new thread.
    for (int i = 0; i < 250 && worker.isAlive() && worker.getState() != Thread.State.WAITING; i++) {
      Thread.sleep(20);
    }
    p1.execute(interrupting, "Interrupting");
    awaitSize(ran, 2);
    // The second run proves the interrupted worker still takes jobs.
    assertEquals(2, ran.size());
  }

  @Test
  public void timerNotifiesOnceOrPeriodicallyUntilTheBundleStops() throws Exception {
    Bundle user = c.bundle(tmp.getRoot(), "timer.user");
    Timer timer = (Timer) service(user, Timer.class);
    final Vector calls = new Vector();
    TimerListener listener = new TimerListener() {
      public void timer(int event) {
        calls.add(event + " " + Thread.currentThread().getName());
      }

      public String toString() {
        return "the test listener";
      }
    };
    // One periodical listener every 100 ms with event 7 at normal priority, and one one-shot
    // listener after 50 ms with event 8 at maximum priority. listTimers prints each listener
    // through its toString().
    timer.addNotifyListener(listener, Thread.NORM_PRIORITY, Timer.PERIODICAL_TIMER, 100, 7);
    timer.addNotifyListener(listener, Thread.MAX_PRIORITY, Timer.ONE_SHOT_TIMER, 50, 8);
    contains(c.type("listTimers"), "the test listener, periodical, period 100 ms, event 7, priority 5 (Bundle 1)",
        "the test listener, one shot, period 50 ms, event 8, priority 10 (Bundle 1)");
    // Four calls are the one shot plus at least three periodical ones. awaitSize gives up after 5
    // s, so the count is asserted again below.
    awaitSize(calls, 4);
    String notifier = "Timer Notification (Bundle " + user.getBundleId() + ")";
    assertTrue(calls.toString(), calls.contains("8 " + notifier));
    // The first and last index of the event-8 entry are equal only if the one-shot listener fired
    // exactly once.
    assertEquals("notified once: " + calls, calls.indexOf("8 " + notifier), calls.lastIndexOf("8 " + notifier));
    assertTrue(calls.toString(), calls.size() >= 4);
    assertTrue(calls.toString(), calls.contains("7 " + notifier));

    // Stopping the bundle removes its timers. The 150 ms sleep lets a notification already under
    // way finish, and the count must then stay the same across three periods (300 ms).
    user.stop();
    Thread.sleep(150);
    int count = calls.size();
    Thread.sleep(300);
    assertEquals(count, calls.size());
    assertFalse(c.type("listTimers").contains("the test listener"));
  }

  @Test
  public void systemServiceTellsPropertiesAndRuntime() throws Exception {
    SystemService s = (SystemService) service(c.bundle(tmp.getRoot(), "sys.user"), SystemService.class);
    // The type bytes follow SystemService: 0 is the framework, 1 the JVM, 2 the OS, 3 all.
    assertEquals("Apache Software Foundation", s.getProperties((byte) 0).get("Framework Vendor"));
    assertEquals(System.getProperty("java.version"), s.getProperties((byte) 1).get("JVM Version"));
    assertNotNull(s.getProperties((byte) 2).get("OS Name"));
    assertEquals(System.getProperty("java.version"), s.getProperties((byte) 3).get("JVM Version"));
    // With runtime type 0 only the threads are filled in, so classpath stays null.
    RuntimeInfo threads = s.getRuntimeInfo((byte) 0);
    assertEquals("system", threads.threadsInfo.name);
    assertNull(threads.classpath);
    assertTrue(s.getRuntimeInfo((byte) 1).classpath.length > 0);
    RuntimeInfo memory = s.getRuntimeInfo((byte) 2);
    // The reported usage is total minus free, taken from the same snapshot.
    assertEquals(memory.totalMemory - memory.freeMemory, memory.memoryUsage);
    RuntimeInfo all = s.getRuntimeInfo((byte) 3);
    assertTrue(all.totalMemory > 0 && all.classpath.length > 0 && all.threadsInfo != null);
  }

  @Test
  public void accAdminKeepsContextsAndThreadIds() throws Exception {
    final ACCAdmin acc = (ACCAdmin) service(c.bundle(tmp.getRoot(), "acc.user"), ACCAdmin.class);
    // addSecurityId gives null for a new id, and setCurrentId gives the previous id: null here,
    // and "id1" when it is reset below.
    assertNull(acc.addSecurityId("id1"));
    assertNotNull(acc.getACC("id1"));
    assertNull(acc.setCurrentId("id1"));
    assertEquals("id1", acc.getCurrentId());
    final Vector other = new Vector();
    // The current id belongs to a thread: another thread sees null, which String.valueOf turns
    // into "null".
    Thread t = new Thread() {
      public void run() {
        other.add(String.valueOf(acc.getCurrentId()));
      }
    };
    t.start();
    t.join();
    assertEquals("null", other.get(0));
    assertEquals("id1", acc.setCurrentId(null));
    assertNull(acc.getCurrentId());
    assertNotNull(acc.removeSecurityId("id1"));
    assertNull(acc.getACC("id1"));
    // Once the framework has stopped, the admin held by the test throws instead of answering.
    c.stop();
    try {
      acc.getACC("id1");
      fail();
    } catch (IllegalStateException e) {
      assertEquals("ACCManager service unregistered!", e.getMessage());
    }
  }

  @Test
  public void measurementsOfTheFilteredModules() throws Exception {
    Bundle user = c.bundle(tmp.getRoot(), "measure.user");
    MeasurementAdmin admin = (MeasurementAdmin) service(user, MeasurementAdmin.class);
    // The filter lists modules separated by semicolons. Only "a" and "net" are measured, so the
    // entries for "c" and "log" are dropped and two remain. The explicit timestamp 10 is kept as
    // given.
    Measurements m = admin.startMonitoring("a;dialog;net");
    assertSame(m, service(user, Measurements.class));
    assertTrue(admin.isMonitoring());
    m.measureNow("a", "first");
    m.measure("net", "second", 10);
    m.measureNow("c", "not measured");
    m.measureNow("log", "not measured");
    MeasurementEntry[] entries = admin.getEntries();
    assertEquals(2, entries.length);
    assertEquals("a", entries[0].getModule());
    assertEquals("second", entries[1].getText());
    assertEquals(10, entries[1].getTimeStamp());
    File saved = new File(tmp.getRoot(), "m.txt");
    admin.save(saved);
    String text = new String(Files.readAllBytes(saved.toPath()));
    contains(text, "#Filter: a;dialog;net", "Module: a, Text: first", "Module: net, Text: second");
    admin.reset();
    assertEquals(0, admin.getEntries().length);
    admin.stopMonitoring();
    assertFalse(admin.isMonitoring());
    // stopMonitoring unregisters the Measurements service that startMonitoring registered.
    assertNull(user.getBundleContext().getServiceReference(Measurements.class.getName()));
  }

  @Test
  public void benchmarkCollectorsAreSwitchedByConfiguration() throws Exception {
    Bundle user = c.bundle(tmp.getRoot(), "user.bundle");
    BenchmarkUtil bench = new BenchmarkUtil(user.getBundleContext());
    // One begin/end pair of "load" makes one entry with a count of 1.
    bench.begin("load");
    bench.end("load");
    BenchmarkCollector collector = (BenchmarkCollector) service(user, BenchmarkCollector.class);
    assertEquals("user.bundle", collector.getName());
    assertEquals(1, collector.getEntries().length);
    assertEquals(1, collector.getEntries()[0].getCount());

    // The metatype provider is looked up by its service.pid. Its first attribute is the boolean
    // switch of the user.bundle collector.
    MetaTypeProvider mtp = (MetaTypeProvider) c.bc.getService(c.bc.getServiceReferences(MetaTypeProvider.class.getName(),
        "(service.pid=" + BenchmarkMetatypeImpl.PID + ")")[0]);
    ObjectClassDefinition ocd = mtp.getObjectClassDefinition(BenchmarkMetatypeImpl.PID, null);
    AttributeDefinition ad = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL)[0];
    assertEquals("user.bundle", ad.getID());
    assertEquals(AttributeDefinition.BOOLEAN, ad.getType());

    ConfigurationAdmin cm = (ConfigurationAdmin) c.service(ConfigurationAdmin.class.getName());
    Configuration conf = cm.getConfiguration(BenchmarkMetatypeImpl.PID, null);
    Hashtable props = new Hashtable();
    props.put("user.bundle", "false");
    // Configuration updates arrive on another thread, so the test polls for up to 100 × 20 ms = 2
    // s until the collector turns off.
    conf.update(props);
    for (int i = 0; i < 100 && collector.isEnabled(); i++) {
      Thread.sleep(20);
    }
    assertFalse(collector.isEnabled());
    // While its collector is disabled, begin returns -1.
    assertEquals(-1, bench.begin("load"));
    // A Boolean object, not only the string "true", switches the collector back on.
    props.put("user.bundle", Boolean.TRUE);
    conf.update(props);
    for (int i = 0; i < 100 && !collector.isEnabled(); i++) {
      Thread.sleep(20);
    }
    assertTrue(bench.begin("load") > 0);
  }
}
