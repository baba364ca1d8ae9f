package com.zalnoren.util.event;

/**
 * Base event class to hold contained events.
 */
public class BasicEvent {
  /**
   * Bundle management event type.
   * Signal that bundle has been installed.
   */
  public static final int B_INSTALLED     = 0x1;

  /**
   * Bundle management event type.
   * Signal that bundle has been started.
   */
  public static final int B_STARTED       = 0x2;

  /**
   * Bundle management event type.
   * Signal that bundle has been stopped.
   */
  public static final int B_STOPPED       = 0x4;

  /**
   * Bundle management event type.
   * Signal that bundle has been updated.
   */
  public static final int B_UPDATED       = 0x8;

  /**
   * Bundle management event type.
   * Signal that bundle has been uninstalled.
   */
  public static final int B_UNINSTALLED   = 0x10;

  /**
   * Framework management event type.
   * Signal that framework has been started.
   */
  public static final int F_STARTED       = B_INSTALLED;
  /**
   * Framework management event type.
   * Signal that error occurred during framework start.
   */
  public static final int F_ERROR         = B_STARTED;
  /**
   * Framework management event type.
   * Signal that framework has been disconnected.
   */
  public static final int F_DISCONNECTED  = B_UNINSTALLED;
  /**
   * Framework management event type.
   * Signal that refreshing packages operations have been completed.
   */
  public static final int PACKAGES_REFRESHED   = 0x4;
  /**
   * Framework management event type.
   * Signal that startlevel of some bundle has been set to some level.
   */
  public static final int STARTLEVEL_CHANGED   = 0x8;

  /**
   * Service management event type.
   * Signal that service has been registered.
   */
  public static final int S_REGISTERED      = 0x1;
  /**
   * Service management event type.
   * Signal that service has been modified.
   */
  public static final int S_MODIFIED        = 0x2;
  /**
   * Service management event type.
   * Signal that service is going to be unregistered.
   */
  public static final int S_UNREGISTERING   = 0x4;

  /**
   * Event type subcodes.
   */
  private int type;

  /**
   * Bundle's id.
   */
  private long bid;

  /**
   * Error message for management event.
   */
  private String errMsg;

  /**
   * Service object's classes.
   */
  String[] objectClass;

  /**
   * Event type: 1 for bundle, 2 for service and 3 for framework
   * management events.
   */
  public byte evType;

  /**
   * Create <code>BasicEvent</code> with specified <code>type</code> and event
   * <code>bid</code>.
   *
   * @param type type of bundle management event
   * @param bid id of bundle associated with event
   */
  public BasicEvent(int type, long bid) {
    this.type = type;
    this.bid = bid;
    evType = 1;
  }

  /**
   * Create error framework event
   *
   * @param bid
   * @param errMsg
   */
  public BasicEvent(long bid, String errMsg) {
    this.type = F_ERROR;
    this.bid = bid;
    this.errMsg = errMsg;
    evType = 3;
  }

  /**
   * Create framework disconnected event
   * @param errMsg
   */
  public BasicEvent(String errMsg) {
    this.type = F_DISCONNECTED;
    this.errMsg = errMsg;
    evType = 3;
  }

  /**
   * Create framework started event
   */
  public BasicEvent() {
    this.type = F_STARTED;
    evType = 3;
  }

  /**
   * Create framework management event with specified <code>type</code>.
   *
   * @param type type of framework management event
   */
  public BasicEvent(int type) {
    this.type = type;
    evType = 3;
  }

  /**
   *
   * @param type event type
   * @param objectClass classes of service object
   * @param bid service's owner bundle
   */
  public BasicEvent(int type, String[] objectClass, long bid) {
    this.type = type;
    this.objectClass = objectClass;
    evType = 2;
    this.bid = bid;
  }

  /**
   * Get event's type.
   * @return event type
   */
  public int getType() {
    return type;
  }

  /**
   * Get bundle id.
   * @return id of bundle that is associated with event
   */
  public long getBundleId() {
    return bid;
  }

  /**
   * Get error message of failed framework management event.
   *
   * @return error message
   */
  public String getErrMsg() {
    return errMsg;
  }

  /**
   * Get service object classes.
   * @return service object classes
   */
  public String[] getClasses() {
    return objectClass;
  }

  /**
   * Get string representation of event.
   * @return string representation of event
   */
  public String toString() {
    return evType + " : " + hashCode();
  }

  public BasicEvent next;

  /**
   * Clone contained event.
   * @return cloned event
   */
  public BasicEvent cloneEvent() throws CloneNotSupportedException {
    BasicEvent ce = new BasicEvent();
    ce.evType = this.evType;
    ce.type = this.type;
    ce.bid = this.bid;
    ce.errMsg = this.errMsg;
    if (objectClass != null) {
      ce.objectClass = (String[])objectClass.clone();
    }
    return ce;
  }
}
