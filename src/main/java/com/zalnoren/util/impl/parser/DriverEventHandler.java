/*
 * Prints OSGi events to a shared PrintStream. Each handler keeps the topics and optional filter it
 * was built with and returns them through getters. On each delivered event it writes the topic and
 * all the event's properties. toString gives a one-line summary with each topic's alias
 * upper-cased and the filter appended only when it is set.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DriverEventHandler implements EventHandler {
  private PrintStream writer;
  private String[] topics;
  private String filter;

  public DriverEventHandler(PrintStream writer, String topic, String filter) {
    this.writer = writer;
    // A single topic is wrapped in an array so getTopics and toString can treat both constructors
    // alike.
    this.topics = new String[] { topic };
    this.filter = filter;
  }

  public DriverEventHandler(PrintStream writer, String[] topics, String filter) {
    try {
      Thread.sleep(50); // short pause before the handler is set up
    } catch(InterruptedException exc) {}
    this.writer = writer;
    this.topics = topics;
    this.filter = filter;
  }

  public String[] getTopics() {
    return topics;
  }
  
  public String getFilter() {
    return filter;
  }
  
  public String toString() {
    StringBuffer result = new StringBuffer("topics: ");
    for (int i = 0; i < topics.length; i++) {
      result.append(DriverEventsPluggable.getAliasName(topics[i]).toUpperCase());
      result.append(" ");
      
    }
    
    if (filter != null) {
      return result.toString() + "filter: " +filter;
    } else {
      return result.toString();
    }
  }

  public void handleEvent(Event event) {
    // The event is formatted into a memory buffer first and then copied to the writer in one
    // writeTo call; a failed write is ignored.
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    PrintStream out = new PrintStream(byteArray, false);
    out.println("Received driver event: ");
    out.println("   topic = " + event.getTopic());

    String[] keys = event.getPropertyNames();
    // The properties are copied into a Hashtable so the shared dictionary printer can format them.
    Hashtable hm = new Hashtable(keys.length);
    for (int i = 0; i < keys.length; ++i) {
      hm.put(keys[i], event.getProperty(keys[i]));
    }
    PCommandsUtils.printDictionary(hm, out, false, 0, true, 0, false);
    try {
      byteArray.writeTo(writer);
    } catch (IOException exc) {}
  }
}
