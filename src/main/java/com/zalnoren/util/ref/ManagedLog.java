package com.zalnoren.util.ref;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Logger with configurable debug levels. One <code>ManagedLog</code> instance
 * represents one bundle context. The debug levels are initialized via
 * the <code>ManagedService</code> - <code>updated(Dictionary)</code> method
 * and will be replaced every time when the method is called.
 * It uses a bit mask for holding the states of the debug levels. The bit 0
 * (DEBUG constant) indicates whether the logger is in debug mode at all.
 * <p>
 * A level is a number - from 0 to 32. Each of them is represented
 * by a bit in a bit mask (the <code>long</code> data type itself).
 * Every level is assigned to a human-readable name by the mapping supplied to
 * the constructor. The names are the configuration keys whose
 * <code>Boolean</code> values switch the levels on or off. The
 * <code>ManagedLog</code> is registered as a <code>ManagedService</code> with
 * the supplied service.pid.
 * <p>
 * When a parent <code>ManagedService</code> is supplied to the constructor it
 * is notified after the properties are applied.
 * <p>
 * The logging procedure is placed with 4 different methods:
 * logDebug(...), logInfo(...), logWarning(...) and logError(...). Debug
 * messages are logged only if the debug mode and the given level are switched
 * on. All messages are passed to the <code>Log</code> class and are subject to
 * its log level and print level.
 * <p>
 * The <code>ManagedLog</code> supports two properties handled via the
 * <code>ManagedService</code> interface and whose constants are also declared in
 * this class: <code>DEBUG_PROP = DEBUG</code> and <code>PRINT_ON_CONSOLE_PROP =
 * PRINT_ON_CONSOLE</code>. Each of them should be equal to either true or
 * false. They change the debug mode and the print level.
 *
 * @see com.zalnoren.util.ref.Log
 * @see org.osgi.service.cm.ManagedService
 *  */
public class
ManagedLog
  extends Log
  implements ManagedService {

// Constants

  /**
   * The bit of the mask that indicates whether the debug option is on.
   */
  public static final int DEBUG = 0x00;
  
  /**
   * The property of type <code>Boolean</code> that determines whether the
   * debug option is on.
   */
  public static final String DEBUG_PROP = "DEBUG";
  
  /**
   * The bit of the mask reserved for the print on console option.
   */
  public static final int PRINT_ON_CONSOLE  = 0x01;
  
  /**
   * The property of type <code>Boolean</code> that determines whether the
   * messages should be printed to the console.
   */  
  public static final String PRINT_ON_CONSOLE_PROP = "PRINT_ON_CONSOLE";

// Private

  protected HashIntObjNS mapping;
  /**
   * Bits 0 to 32 are used, so the mask needs a long. Bit 0 is the debug mode. ManagedLog.DEBUG (0)
   * hides Log.DEBUG (4) in this class.
   */
  protected String pid;
  protected ManagedService parentMS;

  protected long mask = 0;
  protected ServiceRegistration serviceReg;
  /**
   * Falls back to "\n" when line.separator is not available.
   */
  private static String LF =
    PropertyUtils.getProperty(UtilActivator.bc, "line.separator", "\n");
  /**
   * Shared by all threads; guarded by synchronized (sb) in msg().
   */
  private final StringBuffer sb = new StringBuffer();

// API

  /**
   * Creates a new instance of the <code>ManagedLog</code> class with the
   * provided bundle context representing a client bundle, level to logging name
   * mapping, service.pid and a ManagedService implementation. If
   * <code>parentMS</code> is not <code>null</code> the provided
   * <code>ManagedService</code> will be notified after all generic properties
   * are applied.
   *
   * @param bc the bundle context of the client.
   * @param mapping a mapping between human readable level names and unique
   * identifiers. Please see the principles above.
   * @param pid a persistent identifier to register the Managed Service to.
   * @param parentMS a parent Managed Service to notify.
   */
  public ManagedLog(final BundleContext bc, final HashIntObjNS mapping,
                    final String pid, final ManagedService parentMS) {
    // super(bc) has already added this Log to logs; init() closes it again if the mapping is
    // rejected.
    super(bc);
    this.init(mapping, pid, parentMS);
  }


  /**
   * The obsolete constructor of the <code>ManagedLog</code> class.
   *
   * @param baseName not used
   * @param synch not used
   * @param bc the bundle context of the client.
   * @param mapping a mapping between human readable level names and unique
   * identifiers. Please see the principles above.
   * @param pid a persistent identifier to register the Managed Service to.
   * @param parentMS a parent Managed Service to notify.
   */
  public ManagedLog(
    final String baseName, final boolean synch, final BundleContext bc,
    final HashIntObjNS mapping, final String pid,
    final ManagedService parentMS) {

    super(bc);
    this.init(mapping, pid, parentMS);
  }

  private final void init(final HashIntObjNS mapping, final String pid,
                    final ManagedService parentMS) {
    this.mapping = mapping;
    this.pid = pid;
    this.parentMS = parentMS;
    // Checked before registering, so a rejected mapping never gets a ManagedService registration.
    if (this.hasErrors()) {
      this.close();
      throw new IllegalArgumentException("There are wrong keys in the mapping");
    }
    // Without a context nothing is registered, and updated() runs only when called directly.
    if (super.bc != null) {
      final Hashtable props = new Hashtable(1, 1f);
      props.put("service.pid", pid);
      serviceReg = super.bc.registerService(
        ManagedService.class.getName(), this, props);
    }

  }


  /**
   * If the mapping has a level less than 0 or more than 32 the
   * method returns true.
   *  */
  protected boolean hasErrors() {

    // A null pid or mapping is not reported as an error.
    if ((pid == null) || (mapping == null)) {
      return false;
    }

    for(int i = 0; i < mapping.keys.length; i++) {
      // 0 to 32 inclusive is accepted.
      if ((mapping.keys[i] < 0) || (mapping.keys[i] > 32)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Determines whether the debug mode is on by checking the first bit of the
   * mask.
   *  */
  public boolean getDebug() {
    return (this.mask & (1L << DEBUG)) != 0;
  }


  /**
   * By changing this value you automatically switch on/off the first bit of the
   * mask.
   *  */
  public void setDebug(final boolean value) {
    // Also moves Log's level to DEBUG or DEFAULT_LOG_LEVEL.
    this.mask = value? mask | (1L << DEBUG): mask & ~(1L << DEBUG);
    super.setDebug(value);
  }


  /**
   * Checks whether the level with the given ID is set to true. Obviously if the
   * debug is not enabled --> this should return false.
   * @param level
   * enterred level to be checked if activated
   */
  public boolean getLevel(final int level) {
    // Java shifts a long by level mod 64, so level 64 tests bit 0.
    return getDebug() && (this.mask & (1L << level)) != 0;
  }


  /**
   * The obligatory method by implementing ManagedService. It applies the
   * provided properties and replaces the old level states. The DEBUG and
   * PRINT_ON_CONSOLE properties are handled separately from the mapped levels.
   *  */
  public void updated(Dictionary props)
    throws ConfigurationException {
    if(props == null){
      // Clears every bit, including debug, but leaves Log's log and print levels unchanged.
      this.mask = 0;
      return;
    }
    try {
      // A value that is not a Boolean throws ClassCastException, which is caught and logged below.
      Boolean tmp = (Boolean) props.get(DEBUG_PROP);
      if (tmp != null) {
        this.setDebug(tmp);
      }
      tmp = (Boolean) props.get(PRINT_ON_CONSOLE_PROP);
      if(tmp != null){
        // true prints DEBUG and above; false prints nothing.
        super.setPrintLevel(tmp.booleanValue() ? Log.DEBUG: 0);
      }
      this.updateMappings(props);
      // updateMappings() never touches bit 0. Without DEBUG in props, this still resets Log's
      // level from the kept bit.
      this.setDebug(this.getDebug()); // Re-apply the debug mode after the mask update
    }
    catch (Exception exc) {
      super.error("[PUtil][ManagedLog] Cannot update the properties!", exc);
    }
    if (parentMS != null) {
      // Notified even when applying failed; exceptions from the parent propagate.
      parentMS.updated(props);
    }
  }


  /**
   * This method runs through all mappings between the human-readable levels and
   * their ID's. Then it looks into the provided Dictionary and tries to get
   * each value by the correct key (depending on the mapping key). The mapped
   * value is stored into the bit mask.
   *  */
  protected void updateMappings(final Dictionary props) {
    // Every update replaces the previous state: a missing or false key clears its bit.
    for(int i = 0; i < mapping.keys.length; i++) {
      if(mapping.keys[i] == DEBUG) {
        continue;
      }
      final String confKey = (String) mapping.get(mapping.keys[i]);
      final Boolean tmp = (Boolean) props.get(confKey);
      mask = (tmp != null && tmp.booleanValue())
        ? (mask | (1L << mapping.keys[i]))
        : (mask & ~(1L << mapping.keys[i]));
    }
  }


  /**
   * Logs the provided information if the provided level is enabled in the
   * current mask. The message is printed as three lines: the header, the
   * name assigned to the level and the message.
   *
   * @param header a part of the message to be printed.
   * @param level the given by the client level ID.
   * @param message the log message.
   * @param exc an optional throwable object
   * @see Log#msg(int, String, Throwable)
   *  */
  public void logDebug(
    final String header, final int level, final String message, final Throwable exc) {
    msg(Log.DEBUG, header, level, message, exc);
  }
  
  /**
   * Logs the provided information. The message is printed as three lines:
   * the header, the name assigned to the level and the message.
   *
   * @param header a part of the message to be printed.
   * @param level the given by the client level ID.
   * @param message the log message.
   * @see Log#msg(int, String, Throwable)
   *  */
  public void logInfo(
    final String header, final int level, final String message) {
    msg(INFO, header, level, message, null);
  }

  /**
   * Logs the provided information. The message is printed as three lines:
   * the header, the name assigned to the level and the message.
   *
   * @param header a part of the message to be printed.
   * @param level the given by the client level ID.
   * @param message the log message.
   * @param exc an optional throwable object
   * @see Log#msg(int, String, Throwable)
   *  */
  public void logError(
    final String header, final int level, final String message, final Throwable exc) {
    msg(ERR, header, level, message, exc);
  }

  /**
   * Logs the provided information. The message is printed as three lines:
   * the header, the name assigned to the level and the message.
   *
   * @param header a part of the message to be printed.
   * @param level the given by the client level ID.
   * @param message the log message.
   * @param exc an optional throwable object
   * @see Log#msg(int, String, Throwable)
   *  */
  public void logWarning(
    final String header, final int level, final String message, final Throwable exc) {
    msg(WARN, header, level, message, exc);
  }


  /**
   * Gets the name assigned to the given level ID. If there is no such name in
   * the mapping <em>UNKNOWN</em> will be returned.
   * @param level
   * enterred level to be checked if exists the corresponding description that
   * can  be returned
   */
  protected String getDisplayName(final int level) {
    try {
      // After close() the mapping is null; the exception also yields UNKNOWN.
      final String tmp = (String) mapping.get(level);
      return tmp == null ? "UNKNOWN" : tmp;
    }
    catch (Exception exc) {
      return "UNKNOWN";
    }
  }


/**
* @see Log#close()
*  */
public void close() {
    super.close();
    if(serviceReg != null){
      serviceReg.unregister();
      serviceReg = null;
    }
  pid = null;
  mapping = null;
  parentMS = null;
}

// Internal

private final void msg(final int code, final String header, final int level, final String message,
                       final Throwable exc) {
  // DEBUG needs both the debug bit and the level's bit; other codes ignore the mask. A message
  // above the log level is dropped here even if the print level would allow it.
  final boolean ignore = code == Log.DEBUG && !getLevel(level);
    if (code <= getLogLevel() && !ignore) {
        final String msg;
    synchronized(sb) {
      try {
        sb
          .append('[')
          .append(header)
          .append(']')
          .append(LF)
          .append('[')
          .append(getDisplayName(level))
          .append(']')
          .append(LF)
          .append(message)
            .append(LF);
      }
      finally {
        // Cleared in finally so a failed append cannot leak into the next message. A message looks
        // like "[hdr]", "[NAME]", "text", one per line.
        msg = sb.toString();
        sb.setLength(0);
      }
    }
    super.msg(code, msg, exc);
  }
}
}
