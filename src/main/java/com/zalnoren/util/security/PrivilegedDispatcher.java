package com.zalnoren.util.security;

/**
 * Work that SecurityUtil runs with the privileges of the utilities.
 */
public interface PrivilegedDispatcher {

  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
