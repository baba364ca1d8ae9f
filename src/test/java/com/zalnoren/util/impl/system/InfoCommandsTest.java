/*
 * Runs info and resman shell commands through a fresh test Console in each test and checks their
 * printed text. It also checks how thread pool jobs are tied to the bundle that submits them.
 * Tests that need resource checks set the mbs.resman.check properties before building the Console,
 * and stop clears those properties so later tests start without them. The pool tests hold their
 * jobs on a latch, so the threads stay alive while they are listed, and release it afterwards.
 */
package com.zalnoren.util.impl.system;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.Console;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class InfoCommandsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Console c;

  @After
  public void stop() throws Exception {
    c.stop();
    System.clearProperty("mbs.resman.check.cpu");
    System.clearProperty("mbs.resman.check.threads");
  }

  @Test
  public void infoCommands() throws Exception {
    c = new Console();
    contains(c.type("info.fw"), "Framework System Properties:", "Framework Vendor", "Apache Software");
    contains(c.type("info.os"), "OS System Properties:", "OS Name", "OS Version");
    contains(c.type("info.jvm"), "JVM System Properties:", "JVM Version", System.getProperty("java.version"));
    contains(c.type("info.th"), "Runtime Threads Info", "/main", "  main, Normal Priority");
    contains(c.type("info.th -x"), "Unrecognized option : -x");
    contains(c.type("info.mem"), "Memory Type  Value", "Used ", "Total ", "Free ");
    contains(c.type("info.cp"), "JVM's classpath :", "test-classes");
    contains(c.type("info.mem -a"), "0 ", "Heap memory");
    contains(c.type("info.mem -c"), "Heap: ", "Non-heap: ");
    contains(c.type("info.mem 0"), "0 ", ": used ");
    // The argument r is looked up as memory space -1 and reported missing, while x below is
    // rejected as a bundle id.
    contains(c.type("info.mem r"), "There is no memory space -1.");
    contains(c.type("info.mem -o 0"), "The objects of a memory space are not known on this JVM.");
    contains(c.type("info.mem x"), "x is not a proper bundle id.");
  }

  @Test
  public void poolThreadsAreShownUnderTheirBundles() throws Exception {
    c = new Console();
    Bundle b = c.bundle(tmp.getRoot(), "pool.user");
    BundleContext bc = b.getBundleContext();
    ThreadPoolManager pool = (ThreadPoolManager) bc.getService(bc.getServiceReference(ThreadPoolManager.class.getName()));
    // The job blocks on the latch, so its pool thread is still running when info.th -b lists the
    // threads.
    final CountDownLatch latch = new CountDownLatch(1);
    pool.execute(new Runnable() {
      public void run() {
        try {
          latch.await();
        } catch (InterruptedException e) {
        }
      }
    }, "Job A");
    // mi 2 gives the System Bundle a Memory Info thread; awaiting its first report makes sure that
    // thread exists before the listing is taken.
    c.type("mi 2");
    c.await("Memory used: ");
    String grouped = c.type("info.th -b");
    // The listing is captured first, then the job is released so its thread can finish.
    latch.countDown();
    // Pool threads appear under the group named by their bundle's location, while other threads
    // carry a (Bundle n) suffix; the check below shows the pool job lacks that suffix.
    contains(grouped, "/System Bundle\n      Memory Info Thread (Bundle 0), Normal Priority",
        "/" + b.getLocation() + "\n      Job A", "Active ThreadPoolManager threads are shown in Bundles' ThreadGroups.");
    assertFalse(grouped, grouped.contains("Job A (Bundle"));
  }

  @Test
  public void poolJobsRunInTheContextOfTheirBundleAndLeaveIt() throws Exception {
    c = new Console();
    Bundle b = c.bundle(tmp.getRoot(), "ctx.user");
    BundleContext bc = b.getBundleContext();
    bc.getService(bc.getServiceReference(Timer.class.getName()));
    ThreadPoolManager pool = (ThreadPoolManager) bc.getService(bc.getServiceReference(ThreadPoolManager.class.getName()));
    final ResourceManager rm = (ResourceManager) c.service(ResourceManager.class.getName());
    final CountDownLatch latch = new CountDownLatch(1);
    final Vector contexts = new Vector();
    Runnable job = new Runnable() {
      public void run() {
        // Each job records the resource context it runs in.
        contexts.add(rm.getCurrentContextName());
        try {
          latch.await();
        } catch (InterruptedException e) {
        }
      }
    };
    // switchToContext returns the previous context, so both jobs are submitted while the bundle's
    // context is current, and the old context is restored right after.
    String old = rm.switchToContext(b.getLocation());
    pool.execute(job, "Job A");
    pool.execute(job, "Job B");
    rm.switchToContext(old);
    // Waits until both jobs have started and recorded their context.
    Console.awaitSize(contexts, 2);
    String listed = c.type("resman.listth " + b.getLocation());
    latch.countDown();
    assertEquals(2, contexts.size());
    assertEquals(b.getLocation(), contexts.get(0));
    assertEquals(b.getLocation(), contexts.get(1));
    // The regex requires a header line, then exactly two Job A or Job B lines tagged with a
    // bundle, then the TOTAL line.
    assertTrue(listed, listed.matches("(?s)\\s*Threads for context [^\\n]*\\n(Job [AB] \\(Bundle [^\\n]*\\n){2}TOTAL.*"));
    String ended = c.type("resman.listth " + b.getLocation());
    // Once the latch opens the jobs end on their own, so the listing is polled up to 250 times, 20
    // ms apart (about 5 s), until the context has no threads left.
    for (int i = 0; i < 250 && !ended.contains("No Threads"); i++) {
      Thread.sleep(20);
      ended = c.type("resman.listth " + b.getLocation());
    }
    contains(ended, "No Threads");
  }

  @Test
  public void resourcesOfBundles() throws Exception {
    // The property is set before the Console is built, so the framework starts with CPU checking
    // on.
    System.setProperty("mbs.resman.check.cpu", "true");
    c = new Console();
    // The installed bundle gets ID 1, which info.res uses below; -a with the pattern res.bundle
    // finds it as well.
    c.type("fw.install " + Console.jar(tmp.getRoot(), "res.bundle").toURI());
    String both = c.type("info.res 1");
    // Without options, both the requirements and the allocations are printed; -r keeps only the
    // requirements and -a keeps only the allocations.
    contains(both, "has no specific requirements.", "mbs.resman.check.cpu          true",
        "Resource Allocations of Bundle: ", "num_threads                   0");
    String required = c.type("info.res -r 1");
    contains(required, "Defaults are printed:");
    assertFalse(required.contains("Resource Allocations"));
    String allocations = c.type("info.res -a res.bundle");
    contains(allocations, "Resource Allocations of Bundle: ");
    assertFalse(allocations.contains("Defaults"));
    contains(c.type("info.res -a"), "No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
    contains(c.type("info.res -a 9"), "No matching bundles found.");
  }

  @Test
  public void resmanGroup() throws Exception {
    // With both checks switched on, the context table is expected to show CPU and THREADS columns.
    System.setProperty("mbs.resman.check.cpu", "true");
    System.setProperty("mbs.resman.check.threads", "true");
    c = new Console();
    c.stop();
    c = new Console();
    File jar = Console.jar(tmp.getRoot(), "ctx.bundle");
    c.type("fw.install " + jar.toURI());
    String table = c.type("resman.listc");
    contains(table, "CONTEXT", "CPU  THREADS   \n", "System Bundle ", jar.toURI() + " ", "TOTAL");
    contains(c.type("resman.listc -r"), "1. System Bundle", "2. " + jar.toURI());
    contains(c.type("resman.listc " + jar.toURI()), "Context " + jar.toURI() + " resource allocations: ", "THREADS: 0");
    contains(c.type("resman.listc nosuch"), "Cannot get resource info for context nosuch");
    contains(c.type("resman.listth"), "THREAD", "main ", "TOTAL");
    contains(c.type("resman.listth -c"), "System Bundle", "      main ");
    contains(c.type("resman.listth " + jar.toURI()), "Threads for context " + jar.toURI() + ":", "No Threads");
    // A policy named limit is added, listed with the mbs.resman. prefix, then removed; the second
    // removal finds nothing left to remove.
    contains(c.type("resman.set limit 5"), "Resman policy added!");
    contains(c.type("resman.listp"), "mbs.resman.limit", "mbs.resman.check.cpu ");
    contains(c.type("resman.rm limit"), "Resman policy removed!");
    contains(c.type("resman.rm limit"), "Resman policy not removed!");
    // set needs exactly a name and a value.
    contains(c.type("resman.set limit"), "Invalid numbers of arguments passed(should be 2)");
  }
}
