package com.ixretia.msgstore.impl.file;

import com.idoox.debug.Category;
import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.impl.file.transaction.Transaction;
import com.ixretia.msgstore.impl.file.transaction.TransactionManager;
import com.ixretia.msgstore.impl.file.transaction.TransactionalDelete;
import com.ixretia.msgstore.impl.file.transaction.TransactionalFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
   The implementation of transactional message record. The message record
   is identified using base filename and file store root directory name.
   <p>
   Actually the message record uses 3 files to store attributes, message and metadata.
   These files have prefix formed by base filename and directory name and 
   suffixes: ".attr", ".msg", ".md" respectively. They are written and deleted
   through transactions created by a <code>TransactionManager</code>.
   </p>
 */
public class MsgRecordImpl implements MsgRecordTx {

    private static Category log = Category.getCategory("com.ixretia.msgstore.impl.file.MsgRecordImpl");

    public final static String ATTR_EXTENSION = ".attr";

    public final static String MSG_EXTENSION = ".msg";

    public final static String METADATA_EXTENSION = ".md";

    // The sequenceRoot is the directory which contains the message record files
    private File sequenceRoot = null;
    // The serializer for storing and loading the messages
    private MsgSerializer serializer;
    // The flag that indicates the "safe load" mode.
    private boolean safeLoad;
    // The transaction manager that creates transactions for the file operations
    private TransactionManager transactionManager;

    // Attribute file
    private File attrFile = null;
    // Message file
    private File msgRecFile = null;
    // The in-memory buffer for loading message record messages (cached messages); it is published
    // only once filled and is dropped when new data is stored
    private volatile byte[] buf = null;
    // Metadata file
    private File metadataFile = null;

    /**
     * Creates a new MsgRecordImpl
     * 
     * @param sequenceRoot directory for the message files
     * @param msgRecFilenameBase base filename (no extension)
     * @param t the current transaction (propagated from creation of this message)
     */
    public MsgRecordImpl(File sequenceRoot, String msgRecFilenameBase, MsgSerializer serializer, boolean safeLoad,
            TransactionManager transactionManager, Transaction t) throws MsgStoreException {
        this.sequenceRoot = sequenceRoot;
        this.serializer = serializer;
        this.safeLoad = safeLoad;
        this.transactionManager = transactionManager;
        // File names are the root, a separator, the base name and an extension. For example, root
        // /store/seq1 and base m42 give /store/seq1/m42.attr, m42.msg and m42.md.
        String attrFileName = this.sequenceRoot + File.separator + msgRecFilenameBase + ATTR_EXTENSION;
        String msgRecFileName = this.sequenceRoot + File.separator + msgRecFilenameBase + MSG_EXTENSION;
        String metadataFileName = this.sequenceRoot + File.separator + msgRecFilenameBase + METADATA_EXTENSION;
        attrFile = new File(attrFileName);
        // Check that the attr file exists, if not it will be created with the passed transaction
        // or with a new one
        if (!attrFile.exists()) {
            if (t == null) {
                t = this.transactionManager.createTransaction();
                OutputStream os = new TransactionalFileOutputStream(t, attrFile);
                try {
                    // Closing the stream without writing anything creates an empty attributes
                    // file.
                    os.close();
                    t.commit();
                } catch (IOException e) {
                    t.rollback();
                    throw new MsgStoreException("Unable to create a message record attributes file", e);
                }
            } else {
                OutputStream os = new TransactionalFileOutputStream(t, attrFile);
                try {
                    os.close();
                } catch (IOException e) {
                    throw new MsgStoreException("Unable to create a message record attributes file", e);
                }
            }
        }
        // The message and metadata files are not created here; they exist only after storeData or
        // storeMetadata.
        msgRecFile = new File(msgRecFileName);
        metadataFile = new File(metadataFileName);
    }

    /**
       Stores message data in a new transaction that is committed
       by this method. See also <code>storeDataTx()</code>.
       
       @param msg the message object to store
       @throws IOException thrown if the message object cannot be stored 
    */
    public void storeData(Object msg) throws IOException {
        storeDataTx(msg, null);
    }

    /** 
       Stores a message data in this message record. This method is transactional.
       You pass a <code>MsgStoreTransaction</code> which should be the 
       "MsgStoreImpl-level" transaction. If there is no transaction in use,
       pass <code>null</code> instead of the transaction argument and
       a transaction is started and committed in this method.
       Passing a <code>null</code> message deletes the message data.
       
       @param msg message which should be stored in this record
       @param t a <code>MsgStoreImpl</code> transaction (must be a <code>Transaction</code>)
    */
    public void storeDataTx(Object msg, MsgStoreTransaction t) throws IOException {
        // t must be a Transaction or null; any other MsgStoreTransaction fails with a
        // ClassCastException.
        Transaction tx = (Transaction) t;
        if (serializer == null) {
            throw new IOException("Unable to store message with the null serializer");
        }
        // The method commits only a transaction it created itself; a passed transaction is left
        // for the caller.
        if (t == null) {
            tx = transactionManager.createTransaction();
        }
        try {
            // A null message deletes the data file instead of writing it.
            if (msg != null) {
                TransactionalFileOutputStream os = new TransactionalFileOutputStream(tx, msgRecFile);
                // Ask the serializer to store the message into the output stream;
                // this MsgRecord object is passed along
                serializer.store(this, msg, os);
                // The transaction takes the data only from a closed stream
                os.close();
            } else {
                new TransactionalDelete(tx, msgRecFile);
            }
            // This commits the message store changes only if there is no
            // transaction passed
            if (t == null) {
                tx.commit();
            }
            // The next safe load reads the new data, not the old buffer
            buf = null;
        } catch (IOException e) {
            // Failures from the serializer or the commit are rethrown as an IOException carrying
            // only the text of the cause; a transaction created here is rolled back first.
            if (t == null) {
                tx.rollback();
            }
            throw new IOException("Unable to store record data - cannot commit the trnsaction " + e.toString());
        }
    }

    /** 
       Loads the message data from the message record.
       
       @return the message object loaded from the store
       @throws IOException thrown if loading the message data fails for some reason
    */
    public Object loadData() throws IOException {
        if (serializer == null) {
            throw new IOException("Unable to load message with the null serializer");
        }
        // The existence check comes before checkWorkingFile so that a missing file gives this
        // specific message.
        if (!msgRecFile.exists()) {
            throw new IOException("The message data file " + msgRecFile.getAbsolutePath()
                    + " doesn't exist, cannot load data ");
        }
        // Check that the file exists and it can be written/read
        try {
            MsgStoreImpl.checkWorkingFile(msgRecFile, msgRecFile.getAbsolutePath(), "message");
        } catch (MsgStoreException e) {
            log.error("Unable to create or write to the file " + msgRecFile.getAbsolutePath(), e);
            throw new IOException(e.toString());
        }
        InputStream is = null;
        // In safe load mode the file is read into buf once, and again after new data is stored.
        // Every later load parses a fresh ByteArrayInputStream over the same bytes, so loads no
        // longer open the file.
        if (safeLoad) {
            // Checked again under the lock on this record so that only one thread fills the
            // buffer.
            if (buf == null) {
                // Read the file into the buffer for safe loading
                synchronized (this) { // for only once
                    if (buf == null) {
                        long lngBufLen = msgRecFile.length();
                        // A Java array length is an int, so a file longer than Integer.MAX_VALUE
                        // bytes cannot be buffered.
                        if (lngBufLen > Integer.MAX_VALUE)
                            throw new IOException("Unable to create a buffer. The file is to large.");
                        byte[] fileBuf = new byte[(int) lngBufLen];
                        is = new FileInputStream(msgRecFile);
                        try {
                            new java.io.DataInputStream(is).readFully(fileBuf);
                        } finally {
                            is.close();
                        }
                        buf = fileBuf;
                    }
                }
            }
            is = new java.io.ByteArrayInputStream(buf);
        } else {
            is = new FileInputStream(msgRecFile);
        }
        // Load the message using the serializer; this MsgRecord object is passed along
        return serializer.load(this, is);
    }

    /**
       Stores the message record attributes into the underlying store.
       
       @param attrs the map of message record attributes
    */
    public void storeAttributes(Map attrs) throws IOException {
        storeAttributesTx(attrs, null);
    }

    /**
       This is a transactional <code>storeAttributes</code> method.
       The same semantic as in <code>storeDataTx</code>
       
        @param attrs the map of message record attributes
        @param t the current store transaction
    */
    public void storeAttributesTx(Map attrs, MsgStoreTransaction t) throws IOException {
        // Properties is a Hashtable, so a null attrs map, or a null key or value inside it, throws
        // NullPointerException.
        Transaction tx = (Transaction) t;
        Properties props = new Properties();
        props.putAll(attrs);
        // The attributes are stored as a java.util.Properties object
        if (t == null) {
            tx = transactionManager.createTransaction();
            // With a private transaction, the attributes are committed here and rolled back if
            // writing them fails.
            try {
                MsgStoreImpl.storeProps(attrFile, props, "Message record", tx);
                tx.commit();
            } catch (IOException e) {
                tx.rollback();
                log.error("", e);
                throw new IOException("Unable to store attributes of the message record " + e.toString());
            }
        } else {
            MsgStoreImpl.storeProps(attrFile, props, "Message record", tx);
        }
    }

    /**
       Loads the message attributes from the underlying store.
       
       @return <code>Map</code> of the message record attributes
    */
    public Map loadAttributes() throws IOException {
        // Reading goes straight to the file, outside any transaction.
        return MsgStoreImpl.loadProps(attrFile);
    }

    /**
       Deletes the message record.
    */
    public void destroy() throws IOException {
        destroyTx(null);
    }

    /** 
       This is a transactional <code>destroy</code>, the same semantic as above
       
       @param t the current store transaction
    */
    public void destroyTx(MsgStoreTransaction t) throws IOException {
        Transaction tx = (Transaction) t;
        if (t == null) {
            tx = transactionManager.createTransaction();
        }
        // All three files are deleted in one transaction so that they are removed together.
        new TransactionalDelete(tx, attrFile);
        new TransactionalDelete(tx, msgRecFile);
        new TransactionalDelete(tx, metadataFile);
        if (t == null) {
            try {
                tx.commit();
            } catch (IOException e) {
                log.error("", e);
                throw new IOException("Unable to destroy a message record - could not commit the transaction "
                        + e.toString());
            }
        }
    }

    /**
       Stores metadata of the message record. 
       Simply create an output stream for Java serialization
       and write the metadata into it
       <br>
       Similar semantic applies for the transactional operation -
       see also <code>storeDataTx()</code>.
       
       @param data metadata of the message record
    */
    public void storeMetadata(java.io.Serializable data) throws IOException {
        storeMetadataTx(data, null);
    }

    /**
       The transactional <code>storeMetadata<code> method. 
       
       @param data metadata of the message record
    */
    public void storeMetadataTx(java.io.Serializable data, MsgStoreTransaction t) throws IOException {
        // A null t means this method owns the transaction: it rolls it back on a write failure and
        // commits it at the end. A passed transaction is never committed or rolled back here.
        Transaction tx = (Transaction) t;
        // Since we need to start a TX in the implementation,
        // consider the passed TX valid only when not null
        if (tx == null) {
            tx = transactionManager.createTransaction();
        }
        try {
            if (data != null) {
                // Create a transactional output stream to store metadata into a file
                OutputStream os = new TransactionalFileOutputStream(tx, metadataFile);
                // Metadata is stored with Java serialization. An object in the graph that is not
                // serializable raises NotSerializableException, which is an IOException handled
                // below.
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // Write the metadata object to the open stream
                oos.writeObject(data);
                // Closing the ObjectOutputStream flushes it and closes the transactional file
                // stream underneath.
                oos.close();
            } else {
                // remove the metadata
                new TransactionalDelete(tx, metadataFile);
            }
        } catch (IOException e) {
            log.error("", e);
            if (t == null) {
                tx.rollback();
            }
            throw new IOException("Unable to store message metadata " + e.toString());
        }
        if (t == null) {
            try {
                tx.commit();
            } catch (IOException e) {
                log.error("", e);
                throw new IOException("Unable to store message metadata - cannot commit the transaction "
                        + e.toString());
            }
        }
    }

    /** 
       Loads the message metadata. 
       
       @return the loaded metadata object
    */
    public Object loadMetadata() throws IOException {
        if (!metadataFile.exists())
            throw new IOException("Unable to load metada from file " + metadataFile.getAbsolutePath()
                    + " - the file doesn't exist");
        try {
            MsgStoreImpl.checkWorkingFile(metadataFile, metadataFile.getAbsolutePath(),
                    " message record metadata file");
        } catch (MsgStoreException e) {
            log.error("", e);
            throw new IOException("Unable to read from the metadata file " + metadataFile.getAbsolutePath() + " : "
                    + e.toString());
        }
        FileInputStream fis = new FileInputStream(metadataFile);
        // The metadata's classes must be loadable here; a ClassNotFoundException is rethrown as an
        // IOException.
        ObjectInputStream ois = null;
        Object retVal = null;
        try {
            ois = new ObjectInputStream(fis);
            retVal = ois.readObject();
        } catch (ClassNotFoundException e) {
            log.error("", e);
            throw new IOException("Unable to deserialize metadata : " + e.getMessage());
        } finally {
            // Closing the ObjectInputStream also closes fis; the second close has no further
            // effect.
            if (ois != null) {
                ois.close();
            }
            fis.close();
        }
        return retVal;
    }
} // MsgRecordImpl
