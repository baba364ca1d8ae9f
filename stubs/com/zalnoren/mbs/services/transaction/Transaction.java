// Stand-in: the API of the outside TransactionManager service, with just the members putil calls.
package com.zalnoren.mbs.services.transaction;

public interface Transaction {

  public void setTransactionTimeout(int seconds);

  public void commit() throws TransactionException;

  public void rollback();
}
