package com.zalnoren.util.driver;

/**
 * Holds the event properties and definitions.
 */
public interface EventConstants {
  
  public static final String CONNECTING = "com/zalnoren/util/driver/EventConstants/CONNECTING";
  
  public static final String CONNECTED = "com/zalnoren/util/driver/EventConstants/CONNECTED";
  
  public static final String DISCONNECTED = "com/zalnoren/util/driver/EventConstants/DISCONNECTED";
  
  public static final String UPDATING_FIRMWARE = "com/zalnoren/util/driver/EventConstants/UDPATING_FIRMWARE";
  
  /** The property "controller.id" */
  public static final String CONTROLLER_ID = "controller.id";
  
  /** The property "disconnected.code" */
  public static final String DISCONNECTED_CODE = "disconnected.code";
  
  /** The property "disconnected.message" */
  public static final String DISCONNECTED_MESSAGE = "disconnected.message";
  
  /** The property "disconnected.exception" */
  public static final String DISCONNECTED_EXCEPTION = "disconnected.exception";
  
  /** Communication error while connecting to CONTROLLER. */
  public static final Integer COMMUNICATION_ERROR = new Integer(-1);
  
  /**
   * Wrong credentials.
   */
  public static final Integer WRONG_CREDENTIALS = new Integer(-2);
  
  /**
   * Error occured during retriving updated configuration or persisting the
   * updated configuration.
   */
  public static final Integer CONFIGURATION_UPDATED = new Integer(-3);
  
  /**
   * Error occured during processing configuration that will be deleted.
   */
  public static final Integer CONFIGURATION_DELETED = new Integer(-4);
  
  /**
   * Session expired.
   */
  public static final Integer SESSION_EXPIRED = new Integer(-5);
  
  /**
   * Not active.
   */
  public static final Integer NOT_ACTIVE = new Integer(-6);
  
  /**
   * Dependency Missing.
   */
  public static final Integer DEPENDENCY_MISSING = new Integer(-7);
  
  /**
   * Not configured.
   */
  public static final Integer NOT_CONFIGURED = new Integer(-8);
  
  /**
   * Error occured by updating firmware.
   */
  public static final Integer FIRMWARE_UPDATE_ERROR = new Integer(-9);
  
  /**
   * Required security keys are missing.
   */
  public static final Integer MISSING_SECURITY_KEYS = new Integer(-10);
  
}
