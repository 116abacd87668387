/*
 * Manages a pool of journal files in one directory for file-system transactions. init must run
 * first: it sets the directory, replays journals left from earlier runs through Journal.redo, then
 * creates and locks a set of uniquely named journals. Transactions take a journal with allocate
 * and give it back with reuse. These move journals between the free and busy lists under this
 * object's monitor, with wait and notify when the pool is empty. A shared Timer runs a task that
 * times out transactions idle past TRANSACTION_TIMEOUT. On older runtimes a lock file next to the
 * directory keeps prepare waiting while recovery runs.
 */
package com.ixretia.msgstore.impl.file.transaction;

import com.idoox.debug.Category;
import com.idoox.util.UUID;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;

/**
 * A simple Transaction Manager supporting
 * the two-phase commit.
 * 
 */
public class TransactionManager {

    private static final Category log = Category
            .getCategory(TransactionManager.class.getName());

    /**
     * Number of journals init tries to create; journals whose lock fails are not pooled, so the
     * pool can be smaller.
     */
    int size = 8;

    /**
     * Set by init; waitUntilJournalDirectoryUnLocked reads it, so init must run before any
     * prepare.
     */
    File journalDirectory;

    /**
     * The lock file sits beside the directory, not inside it: directory "journals" gives
     * "journals.lock" in the parent, so recovery never treats it as a journal.
     */
    private static final String LOCK_FILE_EXT = ".lock";

    /**
     * Both lists are guarded by this object's monitor: allocate, reuse and destroy are
     * synchronized, and the timer task locks the manager while scanning busy.
     */
    LinkedList busy = new LinkedList();
    LinkedList free = new LinkedList();

    // wait between checks of the locked journal directory (JDK1.3 only)
    private static long INITIAL_TIMEOUT_13 = 2000;
    // wait after the journal directory has been locked (JDK1.3 only)
    private static long TIMEOUT_13 = 4000;
    // the timeout on the transaction expiration - 5 minutes
    public static long TRANSACTION_TIMEOUT = 1000 * 60 * 5;

    // The Timer task for the expiration of the transactions.
    private TransactionExpirationTask transactionExpirationTask = null;

    /**
     * Needs a Timer registered in the Context and throws without one; the first expiration check
     * runs one timeout after construction.
     */
    public TransactionManager() {
        Timer timer = (Timer) Context.getInstance("java.util.Timer");
        if (timer == null) {
            throw new RuntimeWrappedException(
                    "Cannot get an instance of timer from the context");
        }
        transactionExpirationTask = new TransactionExpirationTask(
                this);

        timer.scheduleAtFixedRate(transactionExpirationTask,
                TRANSACTION_TIMEOUT, TRANSACTION_TIMEOUT);
    }

    /**
     * Used only on older runtimes. createNewFile creates the lock file atomically, so a process
     * that loses the race loops back and polls every 2 s. After the lock is taken it sleeps a
     * further 4 s.
     */
    private void lockDirectory(File directory) throws IOException {
        if (JDK14Helper.jdk14OrAbove())
            return;
        File lock = new File(directory.getParent(), directory.getName()
                + LOCK_FILE_EXT);
        boolean locked = false;
        while (!locked) {
            if (!lock.exists()) {
                locked = lock.createNewFile();
            } else {
                log
                        .info("Journal directory is locked. If the lock creator is no longer "
                                + " running, remove file: "
                                + lock
                                + " to unlock.");
                try {
                    Thread.sleep(INITIAL_TIMEOUT_13);
                } catch (InterruptedException e) {
                }
            }
        }
        // give some time to have the file reported to be locked
        try {
            Thread.sleep(TIMEOUT_13);
        } catch (InterruptedException e) {
        }

    }

    /**
     * A failed delete is only logged, and the lock file stays until removed by hand.
     */
    private void unlockDirectory(File directory) {
        if (JDK14Helper.jdk14OrAbove())
            return;
        File lock = new File(directory.getParent(), directory.getName()
                + LOCK_FILE_EXT);
        if (!lock.delete()) {
            log.error("Journal directory wasn't unlocked, remove the lock"
                    + " file manualy please " + lock.getAbsolutePath());
        }
    }

    /**
     * Returns at once on newer runtimes. Otherwise it polls every 5 s while the lock file exists,
     * ignoring interrupts, and does not return until the file is gone.
     */
    public void waitUntilJournalDirectoryUnLocked() {
        if (JDK14Helper.jdk14OrAbove())
            return;
        File lock = new File(journalDirectory.getParent(), journalDirectory
                .getName()
                + LOCK_FILE_EXT);
        while (lock.exists()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            log
                    .info("Journal directory is locked. If the lock creator is no longer "
                            + " running, remove file: "
                            + lock
                            + " to unlock.");
        }
    }

    /**
     * Every entry in the directory is opened as a Journal and redone. A failure in one redo is
     * logged so the remaining files are still processed.
     */
    private void recover() throws IOException {
        // replay and delete the journal files
        File[] journals;
        lockDirectory(journalDirectory);

        // listFiles returns null when the path is not a readable directory; then there is nothing
        // to recover.
        journals = journalDirectory.listFiles();
        if (journals != null) {
            for (int i = 0; i < journals.length; i++) {
                File journal = journals[i];
                Journal theJournal = new Journal(journal, this);
                try {
                    theJournal.redo();
                } catch (Exception e) {
                    log.error("Error replaying journal file", e);
                }
            }
        }
        unlockDirectory(journalDirectory);
    }

    /**
     * Old journals are recovered before new ones are created, so recovery sees only files left by
     * earlier runs. The UUID prefix gives names such as "journal-<uuid>-0" to "journal-<uuid>-7"
     * that differ from any left by other runs.
     */
    public synchronized void init(File journalDirectory) throws Exception {
        this.journalDirectory = journalDirectory;
        journalDirectory.mkdirs();
        // make sure we got the locks on the directory and replay opened
        // transactions
        recover();

        String uniqueString = UUID.uuidgen() + "-";
        for (int i = 0; i < size; i++) {
            Journal journal = new Journal(new File(journalDirectory,
                    "journal-" + uniqueString + i), this);
            if (!journal.tryLock()) {
                // be forgiving
                log.warn("Unable to lock journal file");
            } else {
                free.add(journal);
            }

        }
    }

    /**
     * Free journals hold no pending record and are truncated and deleted. Busy ones are closed
     * without truncation, so a prepared record stays on disk for the next init to redo.
     */
    public synchronized void destroy() {
        if (!transactionExpirationTask.cancel()) {
            log.error("Cannot cancel the transaction expiration task");
        }
        for (Iterator iterator = free.iterator(); iterator.hasNext();) {
            Journal journal = (Journal) iterator.next();
            try {
                journal.destroy(true);
            }
            catch (Exception e) {
                log.error("Error when destroying transaction journal", e);
            }
        }

        for (Iterator iterator = busy.iterator(); iterator.hasNext();) {
            Journal journal = (Journal) iterator.next();
            try {
                journal.destroy(false);
            }
            catch (Exception e) {
                log.error("Error when destroying transaction journal", e);
            }
        }

    }

    /**
     * The Transaction constructor calls allocate, so this can block until a journal is free.
     */
    public Transaction createTransaction() {
        return new Transaction(this);
    }

    /**
     * Waits in 10 s slices while the pool is empty, logging each time; reuse's notify wakes one
     * waiter. An interrupt ends the wait with a RuntimeWrappedException.
     */
    synchronized Journal allocate() {
        while (free.isEmpty()) {
            try {
                log
                        .debug("MsgStoreTransaction manager ran out of resources - cannot allocate journal file");
                wait(10000);
            } catch (InterruptedException e) {
                throw new RuntimeWrappedException(e);
            }
        }

        // reuse appends at the tail, so the most recently returned journal is handed out first.
        Journal journal = (Journal) free.removeLast();
        busy.add(journal);
        return journal;
    }

    /**
     * Clearing the transaction first makes the timer task skip this journal. If truncation fails,
     * the journal is dropped from both lists and the pool shrinks by one.
     */
    synchronized void reuse(Journal journal) {
        try {
            journal.setTransaction(null);
            journal.reuse();
        } catch (IOException e) {
            log.error("Unable to reuse journal file "
                    + (journal.file == null ? "null" : journal.file
                            .getAbsolutePath()), e);
            // cannot free it
            busy.remove(journal);
            return;
        }
        free.add(journal);
        busy.remove(journal);
        notify();
    }

    /**
     * Counts free journals only, read without taking the monitor.
     */
    public int getTransactionPoolSize() {
        return free.size();
    }

    /**
     * A periodic timer task that expires all timed out transactions.
     * 
     */
    static class TransactionExpirationTask extends TimerTask {
        private final TransactionManager manager;

        TransactionExpirationTask(TransactionManager manager) {
            this.manager = manager;
        }

        /**
         * Collects expired transactions while holding the manager's monitor, then times them out
         * after releasing it.
         */
        public void run() {
            Vector toExpire = new Vector();
            synchronized (manager) {
                long currentTime = System.currentTimeMillis();
                for (int i = 0; i < manager.busy.size(); i++) {
                    Journal journal = (Journal) manager.busy.get(i);
                    Transaction transaction = journal.getTransaction();
                    // Collect the timed out transactions.
                    if (transaction != null) {
                        // Strictly greater: a transaction is expired only once the current time
                        // passes its expires value.
                        if (currentTime > transaction.getExpires()) {

                            toExpire.add(transaction);
                        }
                    }
                }
            }
            // Actually time out the transactions.
            for (int i = 0; i < toExpire.size(); i++) {
                Transaction transaction = (Transaction) toExpire
                        .elementAt(i);
                transaction.timeoutTransaction();

            }

        }

    }

}
