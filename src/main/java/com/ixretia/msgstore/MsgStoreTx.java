/*
 * Abstract entry point of the store: it looks up, lists, creates and destroys named sequences, and
 * hands out transactions. The *Tx methods take a transaction from beginTransaction, which the
 * caller ends with commitTransaction or rollbackTransaction. The tests expect changes made in a
 * transaction to show only after commit.
 */
package com.ixretia.msgstore;

import java.io.IOException;

/**
 * The message store: the named sequences it holds, and the transactions its changes can run in.
 */
public abstract class MsgStoreTx {

    /**
     * The tests expect null, not an exception, for a name the store does not hold.
     */
    public abstract MsgSequence getSequence(String name) throws MsgStoreException;

    public abstract MsgSequence getSequence(String name, MsgSerializer serializer) throws MsgStoreException;

    public abstract MsgSequence[] findSequences(String prefix) throws MsgStoreException;

    public abstract MsgSequence[] findSequences(String prefix, MsgSerializer serializer) throws MsgStoreException;

    public abstract String[] getSequenceNames();

    public abstract MsgSequence createSequence(String name, MsgSerializer serializer) throws MsgStoreException;

    public abstract MsgSequenceTx createSequenceTx(String name, MsgSerializer serializer, MsgStoreTransaction t)
            throws MsgStoreException;

    public abstract void destroySequence(String sequenceName) throws MsgStoreException;

    public abstract void destroySequenceTx(String sequenceName, MsgStoreTransaction t) throws MsgStoreException;

    public abstract MsgStoreTransaction beginTransaction();

    public abstract void commitTransaction(MsgStoreTransaction transaction) throws IOException;

    public abstract void rollbackTransaction(MsgStoreTransaction transaction) throws IOException;
}
