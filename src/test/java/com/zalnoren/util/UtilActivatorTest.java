/*
 * Starts a console framework with the util bundle and checks that each expected service is
 * registered and usable. It then drives a few console commands, stops the console, and checks that
 * the services and the activator's static thread pool manager and timer are gone.
 */
package com.zalnoren.util;

import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.benchmark.BenchmarkMetatypeImpl;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class UtilActivatorTest {
  static final String[] SERVICES = {
    "com.zalnoren.util.threadpool.ThreadPoolManager",
    "com.zalnoren.util.threadpool.ThreadPoolFactory",
    "com.zalnoren.util.timer.Timer",
    "com.zalnoren.util.acc.ACCAdmin",
    "com.zalnoren.util.system.SystemService",
    "com.zalnoren.util.parser.ParserService",
    "com.zalnoren.util.measurements.MeasurementAdmin",
    "org.osgi.service.cm.ManagedService",
    "org.osgi.service.metatype.MetaTypeProvider",
  };

  @Test
  public void startRegistersTheServicesAndStopTakesThemDown() throws Exception {
    Console c = new Console();
    ServiceReference[] refs = new ServiceReference[SERVICES.length];
    for (int i = 0; i < SERVICES.length; i++) {
      // The first seven names are looked up without a filter. The last two, ManagedService and
      // MetaTypeProvider, are narrowed to the benchmark metatype PID.
      ServiceReference[] found = c.bc.getServiceReferences(SERVICES[i],
          i < 7 ? null : "(service.pid=" + BenchmarkMetatypeImpl.PID + ")");
      assertNotNull(SERVICES[i], found);
      refs[i] = found[0];
      assertNotNull(SERVICES[i], c.bc.getService(refs[i]));
    }
    // Equal references mean one registration is published under both configuration interfaces.
    assertEquals(refs[7], refs[8]);

    String help = c.type("help");
    assertTrue(help, help.contains("Commands supported by system group"));
    assertTrue(help, help.contains("listTimers     Prints the registered TimerListeners"));
    String groups = c.type("groups");
    for (String g : new String[] {"driver", "fw", "info", "system"}) {
      assertTrue(groups, groups.contains("\n" + g + " "));
    }
    String ls = c.type("fw.ls");
    assertTrue(ls, ls.contains("0     ACTIVE          System Bundle"));
    assertTrue(ls, ls.endsWith("system>$"));

    c.stop();
    for (int i = 0; i < refs.length; i++) {
      // A reference whose service was unregistered reports a null bundle, so this proves that stop
      // removed every one of them.
      assertNull(SERVICES[i], refs[i].getBundle());
    }
    assertNull(UtilActivator.thMan);
    assertNull(UtilActivator.timer);
  }
}
