package com.zalnoren.util.pool;

/**
 * Makes the new objects of an ObjectPool.
 */
public interface ObjectCreator {

  public Object getInstance() throws Exception;
}
