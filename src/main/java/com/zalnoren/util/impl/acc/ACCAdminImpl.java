/*
 * Keeps two tables: security ids mapped to the AccessControlContext captured when each id is
 * added, and threads mapped to the id they currently run under. Both tables live until dispose
 * nulls them, after which every method throws IllegalStateException.
 */
package com.zalnoren.util.impl.acc;

import com.zalnoren.util.acc.ACCAdmin;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Hashtable;
import java.util.Map;

public class ACCAdminImpl implements ACCAdmin {
  
  private Map accMap = new Hashtable();
  private Map threadMap = new Hashtable();
  
  public java.security.AccessControlContext addSecurityId(String securityId) {
    if (accMap == null) throw new IllegalStateException("ACCManager service unregistered!");
    // Captures the caller's context at this moment and returns the context the id held before, or
    // null; Hashtable rejects a null id with NullPointerException.
    return (AccessControlContext) accMap.put(securityId, AccessController.getContext());
  }

  public AccessControlContext removeSecurityId(String securityId) {
    if (accMap == null) throw new IllegalStateException("ACCManager service unregistered!");
    return (AccessControlContext) accMap.remove(securityId);
  }

  public AccessControlContext getACC(String securityId) {
    if (accMap == null) throw new IllegalStateException("ACCManager service unregistered!");    
    return (AccessControlContext) accMap.get(securityId);
  }

  public String setCurrentId(String securityId) {
    if (threadMap == null) throw new IllegalStateException("ACCManager service unregistered!");
    // A null id removes the current thread's entry instead of storing null, which Hashtable would
    // reject; either way the previous id, or null, is returned.
    return (String) (securityId == null ? 
        threadMap.remove(Thread.currentThread()) : threadMap.put(Thread.currentThread(), securityId));
  }

  public String getCurrentId() {
    if (threadMap == null) throw new IllegalStateException("ACCManager service unregistered!");
    return (String) threadMap.get(Thread.currentThread());
  }

  public void dispose() {
    threadMap = null;
    accMap = null;
  }

}
