// Plain stand-in for the mBS framework's FaultManager: prints the fault's action and text; it
// restarts nothing.
package com.zalnoren.mbs.framework.fm;

public class FaultManagerStandIn implements FaultManager {

  public void fault(int action, String message) {
    System.out.println("[FaultManager] action " + action + ": " + message);
  }
}
