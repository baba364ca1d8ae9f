package com.zalnoren.util.pool;

/**
 * A pool of objects made by an ObjectCreator. It keeps at most its size of
 * released objects and makes a new one when none is free.
 */
public class ObjectPool {

  private ObjectCreator creator;
  private Object[] free;
  private int count;

  /**
   * @param creator makes the objects of the pool
   * @param initial the number of objects made at once
   * @param size the number of released objects kept at most
   */
  public ObjectPool(ObjectCreator creator, int initial, int size) {
    this.creator = creator;
    free = new Object[size];
    for (int i = 0; i < initial && i < size; i++) {
      Object o = create();
      if (o != null) {
        free[count++] = o;
      }
    }
  }

  public synchronized Object getObject() {
    if (count > 0) {
      Object o = free[--count];
      free[count] = null;
      return o;
    }
    return create();
  }

  public synchronized void releaseObject(Object o) {
    if (o != null && count < free.length) {
      free[count++] = o;
    }
  }

  private Object create() {
    try {
      return creator.getInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
