package com.ixretia.msgstore.impl.file.transaction;

import com.ixretia.msgstore.MsgStoreTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.idoox.util.RuntimeWrappedException;

/**
 * The Transaction class defines a transaction over the underlying file system. It uses a simple two phase commit strategy together
 * with a journal.
 *
 */
public class Transaction implements MsgStoreTransaction {
    // when commiting there are two phases - first the transaction is prepared (so-called pre-commit) and
    // in the second phase is commited
    // Two phase commit protocol should enforce data concistency in the local FS.

    volatile int state = RUNNING;

    /**
     * Each state has its own bit, so one mask can test several states.
     */
    private static final int COMPLETED = 0x01;
    private static final int RUNNING = 0x02;
    private static final int PREPARED = 0x04;
    private static final int EXPIRED = 0x08;

    Journal journal;
    // just to be able to return the journal to the journalPool when the transaction is either completed (commited) or rolled back
    private TransactionManager journalPool;
    private List resources = new ArrayList(8);
    private HashMap properties = new HashMap();
    private volatile long expires;

    /**
     * Creates a new Transaction with a journal allocated from the given manager.
     */
    Transaction(TransactionManager journalPool) {
        this.journalPool = journalPool;
        // May block until the manager has a free journal.
        journal = journalPool.allocate();
        // The expiry is set before the expiration timer can see this transaction in its journal.
        setLastModified();
        journal.setTransaction(this);
    }

    public synchronized void rollback() {
        handleExpiration();
        // handleExpiration above already throws for EXPIRED.
        if ((state & (RUNNING | PREPARED | EXPIRED)) == 0) {
            throw new RuntimeException("Invalid transaction must be running or prepared to be commited");
        }
        resources.clear();
        // Discards the enlisted operations and empties the journal file before returning it to the
        // pool.
        journalPool.reuse(journal);
        state = COMPLETED;
    }

    private void prepare() throws IOException {
        if (state != RUNNING) {
            throw new RuntimeException("Invalid transaction must be running to be prepared");
        }
        journal.prepare(resources);
        state = PREPARED;
    }


    public synchronized void commit() throws IOException {
        handleExpiration();
        try {
            if ((state & (RUNNING | PREPARED)) == 0) {
                throw new RuntimeException("Invalid transaction must be running or prepared to be commited");
            }
            // An already prepared transaction does not rewrite its journal.
            if (state != PREPARED) {
                prepare();
            }
            // Operations run only after the journal is synced, so a crash part-way through is
            // completed by recovery.
            journal.replay(resources);
            state = COMPLETED;
        } catch (Exception e) {
            // rollback() returns the journal to the pool
            rollback();
            throw new RuntimeWrappedException("Error on commit", e);
        }
        journalPool.reuse(journal);
    }

    public synchronized void enlist(Resource resource) {
        handleExpiration();
        resources.add(resource);
    }

    public synchronized void unlist(Resource resource) {
        handleExpiration();
        resources.remove(resource);
    }

    public Map getProperties() {
        // Even reading the properties renews the expiration time.
        handleExpiration();
        return properties;
    }

    public synchronized void corruptJournal() throws IOException {
        handleExpiration();
        journal.corrupt();
    }

    /**
     * Called from the expiration timer thread. Being synchronized, it cannot interleave with
     * commit or rollback; a transaction they completed first is left alone.
     */
    public synchronized void timeoutTransaction() {
        if ((state & (RUNNING | PREPARED)) == 0) {
            return;
        }
        // simulate a phase 1 commit
        state = PREPARED;
        // now roll back
        rollback();
        // Makes sure the subsequent use of this object will result in a Transaction expiration exception.
        state = EXPIRED;
    }

    public long getExpires() {
        return expires;
    }

    private void handleExpiration() {
        if (state == EXPIRED) {
            throw new TransactionExpirationException();
        }
        // Every call on a live transaction renews its timeout, so only idle transactions expire.
        setLastModified();
    }

    /**
     * Moves the expiration time forward by the transaction timeout.
     */
    private void setLastModified() {
        // With the 300000 ms timeout, a call at time T sets expiry to T + 300000.
        expires = System.currentTimeMillis() + TransactionManager.TRANSACTION_TIMEOUT;
    }

}
