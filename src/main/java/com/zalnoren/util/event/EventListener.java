package com.zalnoren.util.event;

/** Interface to be implemented by event consumers */
public interface EventListener {
  /**
   * Event type - bundle management event
   */
  String BUNDLE_EVENT       = "b_event";
  
  /**
   * Event type - service management event
   */
  String SERVICE_EVENT      = "s_event";
  
  /**
   * Event type - framework management event
   */
  String FRAMEWORK_EVENT    = "f_event";
  
  /**
   * Event type - custom event
   */
  String CUSTOM_EVENT       = "c_event";

  /** Receive an event
   * @param event - event object
   * @param evID - event type: one of previously defined event types
   */
  void event(Object event, String evID);
}
