/*
 * Keeps one transaction's journal file: a serialized list of Resource objects followed by an EOF
 * marker. prepare writes and syncs that record before the commit replays the resources. At
 * startup, redo reads back any journal it can lock. It replays the record only when the marker is
 * present and then deletes the file. reuse empties the journal for the next transaction in the
 * pool, and destroy releases the file lock and closes the file, truncating and deleting it when
 * asked.
 */
package com.ixretia.msgstore.impl.file.transaction;

import com.idoox.debug.Category;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A transaction journal.
 *
 */
public class Journal {

    private static final Category log = Category.getCategory(Journal.class.getName());

    /**
     * Opened "rw" by the constructor, which creates the file if absent; destroy sets it to null,
     * after which reuse does nothing and a second destroy only warns.
     */
    private RandomAccessFile randomAccessFile;
    public File file;// the handle on the journal file
    private TransactionManager transactionManager;
    /**
     * Holds whatever tryLock got, a FileLock or the shared placeholder, until destroy releases it.
     */
    private Object lock = null; // set by tryLock
    private Transaction transaction = null;

    public Journal(File file, TransactionManager transactionManager) throws IOException {
        this.randomAccessFile = new RandomAccessFile(file, "rw");
        this.file = file;
        this.transactionManager = transactionManager;
    }


    /**
     * Writes all the resources to the journal file and syncs it to disk.
     */
    public void prepare(List resources) throws IOException {
        // Only destroy clears the manager, so a destroyed journal refuses to prepare.
        if (transactionManager == null) {
            throw new IOException("Transaction manager has been already destroyed");
        }

        transactionManager.waitUntilJournalDirectoryUnLocked();
        // The whole record is serialized in memory first and written with one call at offset 0;
        // the EOF marker goes last, so a record cut short by a crash has no marker.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);

        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
            Resource resource = (Resource) iterator.next();
            oos.writeObject(resource);
        }
        oos.writeObject(new EOF());
        oos.flush();
        oos.close();
        randomAccessFile.seek(0);
        randomAccessFile.write(bos.toByteArray());
        // The sync puts the complete record on disk before replay starts, so a crash during replay
        // leaves a record that redo can run again.
        randomAccessFile.getFD().sync();
    }


    // performs the operations of all the resources
    public void replay(List resources) throws IOException {

        // Every resource is started before any is finished, so finishOperation checks run only
        // after all operations have been attempted. An exception from either loop stops it and
        // propagates to the caller.
        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
            Resource resource = (Resource) iterator.next();
            resource.startOperation();
        }

        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
            Resource resource = (Resource) iterator.next();
            resource.finishOperation();
        }
    }


    /**
     * Reads the journal, re-serializes the resources found before the EOF marker without writing a
     * new marker, and writes those bytes at the file pointer the read left behind.
     */
    void corrupt() throws IOException {
        if (randomAccessFile.length() == 0) return;

        byte[] buffer = new byte[(int)randomAccessFile.length()];
        randomAccessFile.read(buffer);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer));

        LinkedList resources = new LinkedList();

        try {
            while (true) {
                Object o = ois.readObject();

                if (o instanceof EOF) {
                    break;
                }

                resources.add(o);
            }
        }
        catch (Exception e) {
            // An unreadable record yields an empty list, so only the serialization stream header
            // is written below.
            resources.clear();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);

        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
            Resource resource = (Resource) iterator.next();
            oos.writeObject(resource);
        }
        randomAccessFile.write(bos.toByteArray());
    }

    /**
     * Startup recovery for one journal file: the outcome is a replay followed by deletion, or
     * deletion alone when the file is empty or its record is incomplete.
     */
    public void redo() throws Exception {
        // try to lock the file, if the file is locked - is being used by another running JVM
        if (!tryLock()) {
            // The lock was not obtained, so the file is left untouched for its holder; on older
            // runtimes this never happens.
            return;
        }
        // if local file empty - delete self
        if (randomAccessFile.length() == 0) {
            destroy(true);
            return;
        }

        ObjectInputStream ois = null;
        LinkedList resources = new LinkedList();


        try {
            byte[] buffer = new byte[(int)randomAccessFile.length()];
            randomAccessFile.readFully(buffer);
            ois = new ObjectInputStream(new ByteArrayInputStream(buffer));


            // Reading stops at the marker; a stream that ends first throws, and the catch below
            // discards the partial list.
            while (true) {
                Object o = ois.readObject();

                if (o instanceof EOF) {
                    break;
                }

                resources.add(o);
            }
        }
        catch (Exception e) {
            // A record without its EOF marker was never prepared, so none of it is replayed.
            resources.clear();
            log.error("", e);
            log.info("MsgStoreTransaction journalled by " + file + " was not completed" + e.getMessage());
        }
        finally {
            if (ois != null) {
                ois.close();
            }
        }

        // If replay throws, the file is not deleted and the exception reaches the caller.
        replay(resources);

        // delete the file
        destroy(true);
    }

    public boolean tryLock() throws Exception {
        if (!file.exists()) {
            randomAccessFile.setLength(0);
        }
        lock = JDK14Helper.tryLock(randomAccessFile);
        // False means the lock is held elsewhere; on older runtimes this always returns true.
        return lock != null;
    }

    /**
     * Releases the lock and closes the journal, optionally truncating and deleting the journal file.
     */
    public void destroy(boolean deleteJournal) throws IOException {
        // The finally block below nulls the handle, so any later call ends here.
        if (randomAccessFile == null) {
            log.warn("Cannot perform transaction operations after the transaction manager destroy.");
            return;
        }
        if (deleteJournal) {
            try {
                // Make sure the file is truncated
                randomAccessFile.setLength(0);
            }
            catch (Exception e) {
                // ignore
            }
            // The zero length is synced before the close and delete, so the stale record is no
            // longer on disk even if the delete fails.
            randomAccessFile.getFD().sync();
        }
        try {
            JDK14Helper.release(lock);
        }
        catch (Exception e) {
            log.error("", e);
            // The lock field is cleared, but this throw skips the close below, so the file stays
            // open and the other fields stay set.
            throw new IOException("Unable to unlock journal file "+e.toString());
        }
        finally{
            lock = null;
        }
        try {
            // now close it
            randomAccessFile.close();
            // now try to delete the file - should be OK
            if (deleteJournal && !file.delete()) {
                // if the file cannot be deleted delete it on JVM's exit
                file.deleteOnExit();
            }
        }
        finally {
            // From here on, prepare throws and reuse does nothing for this object.
            transactionManager = null;
            lock = null;
            file = null;
            randomAccessFile = null;
        }
    }

    /**
     * Truncates and syncs so the next transaction's prepare starts from an empty file; does
     * nothing after destroy.
     */
    public void reuse() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.setLength(0);
            randomAccessFile.getFD().sync();
        }
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Marks the end of a complete record; redo replays only records that contain it.
     */
    public static class EOF implements Serializable {
    }


}
