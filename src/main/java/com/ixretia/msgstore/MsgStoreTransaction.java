package com.ixretia.msgstore;

/**
 * A transaction of the message store, begun by {@link MsgStoreTx#beginTransaction()} and handed to
 * the *Tx methods. Nothing done in it shows until it is committed.
 */
public interface MsgStoreTransaction {
}
