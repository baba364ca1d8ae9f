/*
 * Declares operations that register and remove string security ids, each tied to an
 * AccessControlContext, and set or read a current id.
 */
package com.zalnoren.util.acc;

import java.security.AccessControlContext;

public interface ACCAdmin {
    public AccessControlContext addSecurityId(String securityId);
    public AccessControlContext removeSecurityId(String securityId);
    public AccessControlContext getACC(String securityId);
    public String setCurrentId(String securityId);
    public String getCurrentId();
}
