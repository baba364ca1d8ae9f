package com.zalnoren.util.event;

/** Methods adding/removing listeners to / from providers */
public interface EventsManager {
  /**
   * Add event listener for the providers specified by the
   * provider source names.
   * @param listener event listener
   * @param eventSrc event source names
   * @exception IllegalArgumentException if a not registered source events
   * provider is specified
   */
  void addEventListener(EventListener listener, String[] eventSrc)
    throws IllegalArgumentException;

  /**
   * Removes an event listener regardless of its current
   * set of established event providers associations.
   * @param listener event listener
   * @param eventSrc event source names
   * @exception IllegalArgumentException if a not registered source events
   * provider is specified
   */
  void removeEventListener(EventListener listener, String[] eventSrc)
    throws IllegalArgumentException;
  
}
