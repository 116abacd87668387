package com.ixretia.msgstore.impl.file.transaction;

/**
 * Thrown when the transaction has timed out and the use of this transaction should result in an exception.
 *
 */
public class TransactionExpirationException extends RuntimeException {
    /**
     * Unchecked, so the transaction methods need not declare it.
     */
    public TransactionExpirationException() {
        super("The transaction has expired");
    }
}
