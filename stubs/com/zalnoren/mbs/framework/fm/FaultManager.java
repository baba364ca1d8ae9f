// Stand-in: the API of the mBS framework's FaultManager service, with just the member putil calls.
package com.zalnoren.mbs.framework.fm;

public interface FaultManager {

  /**
   * @param action 0 log, 1 framework restart, 2 clean framework restart,
   *        3 OS restart, 4 clean OS restart
   */
  public void fault(int action, String message);
}
