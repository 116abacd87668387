package com.ixretia.msgstore.impl.file;

import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.impl.file.transaction.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.idoox.util.RuntimeWrappedException;

/**
   Iterator for getting the next message record from the message store. 
   The <code>next()</code> method implementation simply creates an instance
   of new <code>MsgRecordImpl</code> object from an entry in the directory
   which represents the message store (<code>sequenceRoot</code>).
   After that the reference to the last message record is kept, and the
   <code>remove()</code> method simply destroys the last message record
   using <code>MsgRecordImpl.destroy()</code>.
*/
public class MsgRecordIterator implements Iterator {

    /**
     * Index of the next entry in attrFiles to be returned.
     */
    int index = 0;

    private File sequenceRoot = null;

    private String[] attrFiles = null;

    private MsgSerializer serializer = null;

    private MsgRecordImpl lastRecord = null;

    private boolean safeLoad = false;

    private TransactionManager transactionManager;

    public MsgRecordIterator(File sequenceRoot, String[] attrFiles, MsgSerializer serializer, boolean safeLoad,
            TransactionManager transactionManager) {
        this.sequenceRoot = sequenceRoot;
        this.attrFiles = attrFiles;
        this.serializer = serializer;
        this.safeLoad = safeLoad;
        this.transactionManager = transactionManager;
    }

    /**
     * Iterates over the fixed array passed in, so files added or deleted afterwards are not
     * reflected.
     */
    public boolean hasNext() {
        return index < attrFiles.length;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more records available");
        }
        String attrFileName = attrFiles[index];
        // The base name is the text before the first dot. For example, "m42.attr" gives "m42" and
        // "a.b.attr" gives "a". A name with no dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        int dotIndex = attrFileName.indexOf('.');
        String baseFileName = attrFileName.substring(0, dotIndex);
        MsgRecordImpl mr = null;
        try {
            // With a null transaction, an attributes file that disappeared since the listing is
            // recreated empty in its own transaction.
            mr = new MsgRecordImpl(sequenceRoot, baseFileName, serializer, safeLoad, transactionManager, null);
        } catch (MsgStoreException e) {
            throw new RuntimeWrappedException("Unable to create the next message record", e);
        }
        index++;
        lastRecord = mr; // for later remove()
        return mr;
    }

    /**
       Removes the last iterated message record from the message store
    */
    public void remove() {
        // remove() is allowed only once after each next().
        if (lastRecord == null) {
            throw new IllegalStateException(
                    "remove() has been already called, you haven't called next() yet or the iterator has no elements");
        }
        try {
            lastRecord.destroy();
        } catch (IOException e) {
            throw new RuntimeWrappedException("Unable to destroy the message record", e);
        }
        lastRecord = null; // to throw IllegalState exception
    }
}
