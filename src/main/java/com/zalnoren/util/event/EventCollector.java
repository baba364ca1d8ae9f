package com.zalnoren.util.event;

/**
 * Define methods for processing events coming from event providers.                         */

/** Interface to be implemented for holding collected Objects */
public interface EventCollector {
  
  /** Collect  the event data received from EventProvider */
  void event(Object eventData, String eID, long bid);

  /** Add event source id */
  void addEventSource(String eID);

  /** Remove event source id */
  void removeEventSource(String eID);
}
