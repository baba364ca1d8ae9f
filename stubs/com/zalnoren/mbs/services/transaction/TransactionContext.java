// Stand-in: the API of the outside TransactionManager service; putil only prints these.
package com.zalnoren.mbs.services.transaction;

public interface TransactionContext {
}
