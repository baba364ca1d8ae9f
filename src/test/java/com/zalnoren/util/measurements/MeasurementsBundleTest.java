/*
 * Starts the measurements activator by hand on a bundle built for the test, with logging switched
 * on. It checks that a measurement reaches the log service tagged with that bundle, and that
 * stopping the activator removes its service.
 */
package com.zalnoren.util.measurements;

import static org.junit.Assert.*;

import com.zalnoren.util.Console;
import com.zalnoren.util.measurements.impl.MeasurementsActivator;

import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

public class MeasurementsBundleTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void theMeasurementsBundleLogsWhatIsMeasured() throws Exception {
    // The property is set before start, so the activator registers the logging implementation
    // checked below.
    System.setProperty("mbssh.measurements.log", "true");
    Console c = new Console();
    Bundle b = c.bundle(tmp.getRoot(), "measurements");
    BundleContext bc = b.getBundleContext();
    // Starting the activator with the test bundle's context makes that bundle own the services and
    // the log entries.
    MeasurementsActivator activator = new MeasurementsActivator();
    activator.start(bc);
    Measurements m = (Measurements) bc.getService(bc.getServiceReference(Measurements.class.getName()));
    assertEquals("com.zalnoren.util.measurements.impl.MeasurementsLog", m.getClass().getName());
    assertNotNull(bc.getServiceReference(MeasurementAdmin.class.getName()));
    m.measure("mod", "done", 12);

    LogReaderService reader = (LogReaderService) c.service(LogReaderService.class.getName());
    String found = null;
    // The entry may arrive later, so the log is rescanned every 20 ms, up to 100 times, for an
    // entry from this bundle whose message starts with the module name in brackets.
    for (int i = 0; i < 100 && found == null; i++) {
      Thread.sleep(20);
      for (Enumeration e = reader.getLog(); e.hasMoreElements();) {
        LogEntry entry = (LogEntry) e.nextElement();
        if (entry.getBundle() == b && entry.getMessage().startsWith("[mod]")) {
          found = entry.getMessage();
        }
      }
    }
    // The message holds the module, a timestamp, the duration and the measured text, with every
    // field but the last in brackets.
    assertTrue(found, found.matches("\\[mod\\]\\[time: \\d+\\]\\[for 12ms\\] done"));
    activator.stop(bc);
    assertNull(bc.getServiceReference(Measurements.class.getName()));
    c.stop();
  }
}
