/*
 * Times named events: a top-level instance lazily keeps a Hashtable that maps each event name to
 * its own per-event instance. Each per-event instance holds the open start tick, a count of
 * completed runs and the total of their durations. begin and end look up or create the entry, then
 * start or stop it, so each begin needs a matching end for that name before the next begin.
 * toString, print and reset walk all entries.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;

class
  MicroBench {

  /**
   * Used only on the top-level instance and null until the first begin or end, so toString returns
   * an empty string and print does nothing before then.
   */
  private Hashtable events;
  private String event;
  private int count;
  private long total;
  /**
   * Tick of the open measurement; zero means no measurement is running for this event.
   */
  private long start;


  public MicroBench() {
    super();
  }


  public final String toString() {

    if (events == null) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();

    synchronized(sb) {

      for (final Enumeration e = events.elements(); e.hasMoreElements(); ) {
        ((MicroBench) e.nextElement()).print(sb.append('\n'));
      }

    }

    return sb.toString();
  }


  public final long begin(final String event) {
    return get(event).start();
  }


  public final long end(final String event) {
    return get(event).end();
  }


  public final void reset() {
    if(events != null) {
      synchronized (events) {
        for (final Enumeration e = events.elements(); e.hasMoreElements(); ) {
          ((MicroBench) e.nextElement()).rst();
        }
      }
    }
  }
  
  public void print() {
     if (events == null) {
       return;
     }
     synchronized (events) {
       for (Enumeration e = events.elements(); e.hasMoreElements(); ) {
         MicroBench x = (MicroBench) e.nextElement();
         print(x.event, x.count, x.total, x.avg());
       }
     }
  }
  
  protected void print(String event, int count, long total, double avg) {
    String msg = 
      new StringBuffer().
      append(event).
      append(": ").
      append("count = ").
      append(count).
      append(", total = ").
      append(total).
      append(" (ms)").
      append(", average = ").
      append(avg).
      append(" (ms)").
      toString(); 
      System.out.println(msg);
  }

  // Internal

  private final MicroBench get(final String event) {

    // Creating the table while holding this instance's lock stops concurrent first calls from each
    // installing a separate table.
    synchronized (this) {
      if (events == null) {
        events = new Hashtable(5);
      }
    }

    MicroBench e;
    synchronized (events) {

      e = (MicroBench) events.get(event);

      if (e == null) {
	// A name not seen before gets a fresh entry with zeroed counters.
	events.put(event, e = new MicroBench(event));
      }

    }

    return e;
  }


  private MicroBench(final String event) {
    super();
    this.event = event;
    rst();
  }


  private final long start() {
    if (start != 0) {
      throw new IllegalStateException();	// Done without end
    }
    return (start = Time.getTick());
  }


  private final long end() {

    // Stopping clears start so the next begin is allowed; the duration is added to total and
    // counted once.
    if (start == 0) {
      throw new IllegalStateException();	// Done without start
    }

    final long endTime = Time.getTick();
    final long duration = endTime - start;
    start = 0;
    count++;
    total += duration;
    return duration;
  }


  private final void rst() {
    count = 0;
    total = start = 0;
  }


  private final double avg() {

    double time = 0d;
    if (count > 0) {
      // Keeps three decimals by truncation: total 10 over count 3 gives 10000/3 = 3333, then
      // 3.333.
      time = total * 1000l / count / 1000.0;
    }

    return time;
  }


  private final StringBuffer print(final StringBuffer sb) {
    sb
      .append(event)
      .append(": ")
      .append("count = ")
      .append(count)
      .append(", total = ")
      .append(total)
      .append(" (ms)")
      .append(", average = ")
      .append(avg())
      .append(" (ms)");

    return sb;
  }

}
