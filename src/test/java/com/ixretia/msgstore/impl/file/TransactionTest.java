/*
 * Tests the store's transactions. Changes made under a transaction stay invisible, on disk and in
 * the store, until commit, and vanish on rollback. A transaction's journal goes back to the
 * manager's pool once, whether its commit fails or succeeds. A transaction left prepared in its
 * journal is replayed on load unless the journal is cut short, and an idle transaction expires.
 */
package com.ixretia.msgstore.impl.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.msgstore.impl.file.transaction.Transaction;
import com.ixretia.msgstore.impl.file.transaction.TransactionExpirationException;
import com.ixretia.msgstore.impl.file.transaction.TransactionManager;
import com.ixretia.msgstore.impl.file.transaction.TransactionalFileOutputStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.junit.Test;

public class TransactionTest extends StoreTestBase {

    /**
     * The repository root holds the __tx journal folder and one folder per sequence, so one is
     * subtracted to count sequences.
     */
    private int sequenceFolders() {
        return tmp.getRoot().list().length - 1;
    }

    @Test
    public void nothingShowsUntilCommit() throws Exception {
        MsgStoreTx store = load(tmp.getRoot());
        MsgStoreTransaction tx = store.beginTransaction();
        MsgSequenceTx seq = store.createSequenceTx("s", new TextSerializer(), tx);
        MsgRecordTx record = seq.createMessageRecordTx(tx);
        record.storeDataTx("data", tx);
        record.storeAttributesTx(Collections.singletonMap("k", "v"), tx);
        assertEquals(0, store.getSequenceNames().length);
        assertEquals(0, sequenceFolders());

        store.commitTransaction(tx);
        assertArrayEquals(new String[] {"s"}, store.getSequenceNames());
        MsgRecordTx loaded = (MsgRecordTx) store.getSequence("s").getMessages().next();
        assertEquals("data", loaded.loadData());
        assertEquals("v", loaded.loadAttributes().get("k"));
    }

    @Test
    public void rollbackLeavesNoTraceAndDestroyWaitsForCommit() throws Exception {
        MsgStoreTx store = load(tmp.getRoot());
        MsgSequenceTx seq = (MsgSequenceTx) store.createSequence("s", new TextSerializer());
        seq.createMessageRecord().storeData("kept");

        MsgStoreTransaction tx = store.beginTransaction();
        store.destroySequenceTx("s", tx);
        store.createSequenceTx("t", new TextSerializer(), tx);
        ((MsgRecordTx) seq.getMessages().next()).destroyTx(tx);
        // Rolling back undoes all three changes: s is still listed with its folder and its one
        // record, and t never appears.
        store.rollbackTransaction(tx);
        assertArrayEquals(new String[] {"s"}, store.getSequenceNames());
        assertEquals(1, sequenceFolders());
        assertEquals(1, store.getSequence("s").getSize());

        tx = store.beginTransaction();
        store.destroySequenceTx("s", tx);
        // A sequence destroyed in a transaction is still listed until commit; only the commit
        // removes both its name and its folder.
        assertArrayEquals(new String[] {"s"}, store.getSequenceNames());
        store.commitTransaction(tx);
        assertEquals(0, store.getSequenceNames().length);
        assertEquals(0, sequenceFolders());
    }

    @Test
    public void journalReturnsToThePoolOnce() throws Exception {
        TransactionManager manager = new TransactionManager();
        manager.init(tmp.newFolder("__tx"));
        try {
            Transaction tx = manager.createTransaction();
            // The stream is left unclosed, which makes the commit throw. The pool size checked
            // after it must still be 8, as it is again after the last commit.
            new TransactionalFileOutputStream(tx, tmp.newFile("never-closed"));
            try {
                tx.commit();
                fail("committed an unclosed stream");
            } catch (RuntimeException expected) {
            }
            assertEquals(8, manager.getTransactionPoolSize());

            tx = manager.createTransaction();
            TransactionalFileOutputStream out = new TransactionalFileOutputStream(tx, new File(tmp.getRoot(), "f"));
            out.write('x');
            out.close();
            tx.commit();
            // One byte was written, so the committed file is one byte long.
            assertEquals(1, new File(tmp.getRoot(), "f").length());

            // a completed transaction neither commits again nor times out on the journal's next owner
            Transaction next = manager.createTransaction();
            try {
                tx.commit();
                fail("committed twice");
            } catch (RuntimeException expected) {
            }
            // timeoutTransaction on the finished transaction must leave next alone, so next still
            // commits.
            tx.timeoutTransaction();
            next.commit();
            assertEquals(8, manager.getTransactionPoolSize());
        } finally {
            manager.destroy();
        }
    }

    @Test
    public void preparedTransactionIsReplayedOnLoad() throws Exception {
        MsgStoreTx store = load(tmp.getRoot());
        // "t" is cut short in its journal, as by a crash during prepare, and is not replayed
        for (String name : new String[] {"s", "t"}) {
            // DO_FAIL makes createSequence throw a RuntimeException and leaves its transaction
            // prepared in the journal, which reopen then replays. It is reset in finally so that
            // later calls succeed.
            MsgSequenceImpl.DO_FAIL = true;
            try {
                store.createSequence(name, new TextSerializer());
                fail("DO_FAIL did not stop createSequence");
            } catch (RuntimeException expected) {
            } finally {
                MsgSequenceImpl.DO_FAIL = false;
            }
            // For t, every non-empty journal loses its last byte, so its record is incomplete and
            // the load must skip it.
            for (File journal : new File(tmp.getRoot(), "__tx").listFiles()) {
                if (name.equals("t") && journal.length() > 0) {
                    try (RandomAccessFile file = new RandomAccessFile(journal, "rw")) {
                        file.setLength(file.length() - 1);
                    }
                }
            }
            store = reopen(store, tmp.getRoot(), null);
        }
        assertArrayEquals(new String[] {"s"}, store.getSequenceNames());
        // Only s was replayed, so the root holds exactly one sequence folder besides __tx, and the
        // attributes of s carry its serializer.
        assertEquals(1, sequenceFolders());
        assertEquals(TextSerializer.class.getName(),
                store.getSequence("s").loadAttributes().get(MsgSequenceImpl.SERIALIZER_PROP_NAME));
    }

    @Test
    public void idleTransactionExpires() throws Exception {
        long timeout = TransactionManager.TRANSACTION_TIMEOUT;
        // The timeout is a static field lowered to 100 so that the 500 ms sleep outlasts it. It is
        // restored in finally so that later tests keep the usual value.
        TransactionManager.TRANSACTION_TIMEOUT = 100;
        try {
            MsgStoreTx store = load(tmp.getRoot());
            MsgStoreTransaction tx = store.beginTransaction();
            store.createSequenceTx("s", new TextSerializer(), tx);
            Thread.sleep(500);
            try {
                store.commitTransaction(tx);
                fail("committed an expired transaction");
            } catch (TransactionExpirationException expected) {
            }
            // The expired transaction left neither the sequence nor its folder behind.
            assertNull(store.getSequence("s"));
            assertEquals(0, sequenceFolders());
        } finally {
            TransactionManager.TRANSACTION_TIMEOUT = timeout;
        }
    }
}
