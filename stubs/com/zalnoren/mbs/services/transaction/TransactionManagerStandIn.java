// Working replacement for the outside TransactionManager service, with just what putil's tm group
// calls: transactions with their own ids, a timeout, commit and rollback, and the list of the open
// ones.
package com.zalnoren.mbs.services.transaction;

import java.util.Vector;

public class TransactionManagerStandIn implements TransactionManager {
  private final Vector open = new Vector();
  private int lastId;

  public synchronized Transaction begin() {
    TransactionImpl t = new TransactionImpl(++lastId);
    open.addElement(t);
    return t;
  }

  public synchronized TransactionContext[] listTransactions(String filter) {
    return (TransactionContext[]) open.toArray(new TransactionContext[open.size()]);
  }

  class TransactionImpl implements Transaction, TransactionContext {
    final int id;
    final long started = System.currentTimeMillis();
    String state = "ACTIVE";
    int timeout;

    TransactionImpl(int id) {
      this.id = id;
    }

    public void setTransactionTimeout(int seconds) {
      timeout = seconds;
    }

    public void commit() throws TransactionException {
      synchronized (TransactionManagerStandIn.this) {
        if (!"ACTIVE".equals(state)) {
          throw new TransactionException("Transaction #" + id + " is not active: " + state);
        }
        if (System.currentTimeMillis() - started > timeout * 1000L) {
          end("ROLLEDBACK");
          throw new TransactionException("Transaction #" + id + " has timed out and is rolled back");
        }
        end("COMMITTED");
      }
    }

    public void rollback() {
      synchronized (TransactionManagerStandIn.this) {
        end("ROLLEDBACK");
      }
    }

    private void end(String newState) {
      state = newState;
      open.removeElement(this);
    }

    public String toString() {
      return "Transaction #" + id + ", " + state + ", " + (System.currentTimeMillis() - started) + " ms old";
    }
  }
}
