package com.zalnoren.util.io;

import java.util.Hashtable;

/**
 * The dictionary that the resource manager and the system service exchange.
 */
public class ExternalizableDictionary extends Hashtable {

  public ExternalizableDictionary(int initialCapacity) {
    super(initialCapacity);
  }

  public ExternalizableDictionary(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
}
