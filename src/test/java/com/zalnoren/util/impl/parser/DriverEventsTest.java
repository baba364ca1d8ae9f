/*
 * Drives the driver command group through a console. Listeners added with driver.listen print
 * matching driver events posted through EventAdmin, and driver.rm removes them. Each test gets a
 * fresh console, which is stopped after it.
 */
package com.zalnoren.util.impl.parser;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.util.Console;
import com.zalnoren.util.driver.EventConstants;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class DriverEventsTest {
  Console c;
  EventAdmin events;

  @Before
  public void start() throws Exception {
    c = new Console();
    events = (EventAdmin) c.service(EventAdmin.class.getName());
  }

  @After
  public void stop() throws Exception {
    c.stop();
  }

  /**
   * sendEvent delivers synchronously, so any listener output already exists when it returns. Every
   * event carries a controller id and the same disconnection code.
   */
  void post(String topic, String controller) {
    Hashtable props = new Hashtable();
    props.put(EventConstants.CONTROLLER_ID, controller);
    props.put(EventConstants.DISCONNECTED_CODE, EventConstants.SESSION_EXPIRED);
    events.sendEvent(new Event(topic, (Dictionary) props));
  }

  @Test
  public void driverEventsArePrintedUntilTheListenerIsRemoved() throws Exception {
    // Topic names match case-insensitively ("disconnected" is shown as DISCONNECTED), and -f adds
    // an LDAP filter on event properties.
    contains(c.type("driver.listen CONNECTED disconnected -f (controller.id=c1)"),
        "Listening: topics: CONNECTED DISCONNECTED filter: (controller.id=c1)");
    contains(c.type("driver.ls"), "1. topics: CONNECTED DISCONNECTED filter: (controller.id=c1)");
    // The empty line leaves a prompt in front of the event output, which is why the text checked
    // below starts with "system>$".
    c.type("");
    post(EventConstants.DISCONNECTED, "c1");
    post(EventConstants.DISCONNECTED, "c2");
    // Only the first of these three events matches: the second fails the filter, and the third has
    // a topic not listened for.
    post(EventConstants.CONNECTING, "c1");
    String shown = c.await("Received");
    assertEquals("system>$Received driver event: \n   topic = " + EventConstants.DISCONNECTED + "\n", shown.substring(0, shown.indexOf("   controller")));
    contains(shown, "   controller.id = c1\n", "   disconnected.code = -5\n");
    // Exactly one "Received" proves the other two events printed nothing.
    assertEquals(shown, 1, shown.split("Received").length - 1);

    contains(c.type("driver.rm 1"), "Removed: topics: CONNECTED DISCONNECTED");
    contains(c.type("driver.list"), "There are no driver event listeners.");
    post(EventConstants.DISCONNECTED, "c1");
    // With the listener removed, nothing is printed before the prompt.
    assertEquals("system>$", c.type(""));
  }

  @Test
  public void listenRemoveAndAliases() throws Exception {
    // With no topics given, all four driver topics are listened for.
    contains(c.type("driver.listen"), "Listening: topics: CONNECTING CONNECTED DISCONNECTED UPDATING_FIRMWARE");
    contains(c.type("driver.listen connected"), "Listening: topics: CONNECTED ");
    contains(c.type("driver.listen NOPE"), "Unknown topic: NOPE");
    contains(c.type("driver.listen -f (controller.id=c1"), "Incorrect filter: ");
    // The failed listen calls above added no listener, so only numbers 1 and 2 exist.
    contains(c.type("driver.rm 3"), "There is no listener with number 3.");
    contains(c.type("driver.rm x"), "There is no listener with number x.");
    contains(c.type("driver.rm"), "Usage: remove NUMBER|-a");
    contains(c.type("driver.ls"), "1. topics: CONNECTING", "2. topics: CONNECTED ");
    contains(c.type("driver.rm -a"), "All driver event listeners are removed.");
    // getServiceReferences returns null when nothing matches, so no event handler for these topics
    // remains.
    assertNull(c.bc.getServiceReferences(EventHandler.class.getName(), "(event.topics=com/zalnoren/*)"));
  }
}
