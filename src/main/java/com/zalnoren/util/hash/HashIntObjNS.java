package com.zalnoren.util.hash;

/**
 * A map from int keys to objects, not synchronized. The keys in use are in
 * the public array <code>keys</code>, which holds exactly as many elements
 * as the map has entries.
 */
public class HashIntObjNS {

  public int[] keys = new int[0];
  private Object[] values;

  public HashIntObjNS(int initialCapacity) {
    values = new Object[initialCapacity];
  }

  public Object get(int key) {
    int i = indexOf(key);
    return i < 0 ? null : values[i];
  }

  public void put(int key, Object value) {
    int i = indexOf(key);
    if (i < 0) {
      i = keys.length;
      int[] k = new int[i + 1];
      System.arraycopy(keys, 0, k, 0, i);
      keys = k;
      if (i == values.length) {
        Object[] v = new Object[i * 2 + 1];
        System.arraycopy(values, 0, v, 0, i);
        values = v;
      }
    }
    keys[i] = key;
    values[i] = value;
  }

  private int indexOf(int key) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] == key) {
        return i;
      }
    }
    return -1;
  }
}
