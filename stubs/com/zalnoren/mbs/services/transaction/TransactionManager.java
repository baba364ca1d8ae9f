// Stand-in: the API of the outside TransactionManager service, with just the members putil calls.
package com.zalnoren.mbs.services.transaction;

public interface TransactionManager {

  public Transaction begin();

  /**
   * @param filter not used by putil, which passes null
   * @return the open transactions
   */
  public TransactionContext[] listTransactions(String filter);
}
