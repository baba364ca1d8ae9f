// Stand-in: the API of the outside TransactionManager service.
package com.zalnoren.mbs.services.transaction;

public class TransactionException extends Exception {

  public TransactionException(String message) {
    super(message);
  }
}
