/*
 * Keeps one message sequence in a directory: a properties file with the sequence attributes (its
 * name, the serializer class name and the base name of the last created record), a data file
 * holding one serialized object, and the record files, which are found by their attribute-file
 * suffix. Each write either joins the caller's transaction, leaving the commit to the caller, or
 * runs in a transaction that is created, committed and, on an IOException, rolled back locally.
 * The attribute file object is the monitor for attribute updates, record creation and record
 * listing, so new record names and the stored attributes stay consistent across threads.
 */
package com.ixretia.msgstore.impl.file;

import com.idoox.debug.Category;
import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.impl.file.transaction.Transaction;
import com.ixretia.msgstore.impl.file.transaction.TransactionManager;
import com.ixretia.msgstore.impl.file.transaction.TransactionalFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MsgSequenceImpl implements MsgSequenceTx {
    private static Category log = Category.getCategory("com.ixretia.msgstore.impl.file.MsgSequenceImpl");

    private String name = null;

    /**
     * Directory holding the attribute file, the data file and the record files; every file name is
     * resolved against it.
     */
    File sequenceRoot = null;

    public static final String ATTRIBUTE_FILE_NAME = "sequence.properties";

    private static final String DATA_FILE_NAME = "sequence.data";

    private static final String ATTRIBUTES_FILE_HEADER = "Sequence properties";

    public static final String LAST_MESSAGE_FILENAME_BASE = "message.filename.last";

    public static final String SEQUENCE_NAME_PROPERTY = "sequence.name";

    private File attrFile = null;

    private File dataFile = null;

    /**
     * In-memory copy of the attribute file; record creation reads the last record name from it and
     * writes the updated properties back.
     */
    private Properties attributes = new Properties();

    public static final String SERIALIZER_PROP_NAME = "message.serializer.class.name";

    private MsgSerializer serializer = null;

    /**
     * Only stored and handed back by getSyncObject; no method here locks on it.
     */
    private Object syncObject = null;
    private boolean safeLoad;
    private TransactionManager transactionManager;

    public static boolean DO_FAIL = false;

    public MsgSequenceImpl(String name,
                           File sequenceRoot,
                           MsgSerializer seqSerializer,
                           Object syncObject,
                           boolean safeLoad, Transaction transaction, TransactionManager transactionManager) throws MsgStoreException {
        this.name = name;
        this.sequenceRoot = sequenceRoot;
        this.syncObject = syncObject;
        this.safeLoad = safeLoad;
        this.transactionManager = transactionManager;
        this.serializer = seqSerializer;

        // With a root of /x/seq on a system using '/' as separator, these become
        // /x/seq/sequence.properties and /x/seq/sequence.data.
        String attrFilename = relativeToAbsoluteFilename(ATTRIBUTE_FILE_NAME);
        String dataFilename = relativeToAbsoluteFilename(DATA_FILE_NAME);

        attrFile = new File(attrFilename);
        // Inside a transaction the attribute file is written through a transactional stream below,
        // so the working-file check runs only for non-transactional construction.
        if (transaction == null) {
            MsgStoreImpl.checkWorkingFile(attrFile, attrFilename, "sequence attributes");
        }

        // Without a serializer, the sequence is being reopened: the serializer is rebuilt from the
        // class name stored in the attributes, and stays null if no class name was stored.
        if (seqSerializer == null) {
            try {
                synchronized (attributes) {
                    attributes = MsgStoreImpl.loadProps(attrFile);
                    //restore the serializer whose class name was stored in the sequence attributes
                    String serializerClassname = (String) attributes.get(SERIALIZER_PROP_NAME);
                    if (serializerClassname != null) {
                        this.serializer = MsgSequenceImpl.loadSerializer(serializerClassname);
                    }
                }
            } catch (IOException e) {
                throw new MsgStoreException("Unable to load sequence attributes from file " + attrFilename);
            }
        } else {
            try {
                synchronized (attributes) {
                    String serializerClassname = seqSerializer.getClass().getName();

    		        // Without a transaction the existing attributes are kept, and the name and
    		        // serializer class are added and written directly only when the name property
    		        // is missing.
    		        if (transaction == null) {
                        attributes = MsgStoreImpl.loadProps(attrFile);
                        if (attributes.getProperty(SEQUENCE_NAME_PROPERTY) == null) {
    		                correctAttrs(attributes);
                            MsgStoreImpl.storeProps(attrFile, attributes, ATTRIBUTES_FILE_HEADER, null);
                        }
                    }   else {
                        // Inside a transaction the attributes start empty and are written whole,
                        // so whatever the attribute file held before is not read.
                        attributes = new Properties();
                        correctAttrs(attributes);
                        TransactionalFileOutputStream out = new TransactionalFileOutputStream(transaction, attrFile);
                        attributes.store(out, ATTRIBUTES_FILE_HEADER);
                        out.close();

                        // When the static DO_FAIL flag is set, the transaction's declared prepare
                        // method is called reflectively and a RuntimeException is then thrown, so
                        // the constructor never completes.
                        if (DO_FAIL) {
                            try {
                                Method m = transaction.getClass().getDeclaredMethod("prepare");
                                m.setAccessible(true);
                                m.invoke(transaction);
                            } catch (Exception e) {
                                log.error("", e);
                            }

                            throw new RuntimeException("Throwing a testing exception");
                        }
                    }
                }
            } catch (IOException e) {
                throw new MsgStoreException("Unable to load sequence attributes from file " + attrFilename);
            }
        }

        dataFile = new File(dataFilename);
    }

    public String getName() {
        return name;
    }

    public Iterator getMessages() {
        synchronized (attrFile) {
            //get a list of the records
            String[] attrFiles = sequenceRoot.list(new FilenameSuffixFilter(MsgRecordImpl.ATTR_EXTENSION));

            return new MsgRecordIterator(sequenceRoot, attrFiles, serializer, safeLoad, transactionManager);
        }
    }

    public Iterator getOrderedMessages(final boolean ascending) {
        synchronized (attrFile) {
            //get a list of the records
            String[] attrFiles = sequenceRoot.list(new FilenameSuffixFilter(MsgRecordImpl.ATTR_EXTENSION));

            // The comparator returns 1 exactly when ascending equals (l1 > l2); for l1=7, l2=3 it
            // returns 1 when ascending is true, so 7 sorts after 3, and -1 when ascending is
            // false, so 7 sorts first.
            Arrays.sort(attrFiles, new Comparator() {
                public int compare(Object first, Object second) {
                    long l1 = toLong((String)first);
                    long l2 = toLong((String)second);
                    if (l1 == l2) {
                        return 0;
                    } else {
                        boolean result = l1 > l2;
                        return ((ascending == result) ? 1 : -1);
                    }
                }

                private long toLong(String fileName) {
                    // The first character is dropped along with the attribute extension; a leading
                    // 'n' marks a negative number, so a name of "n5" plus the extension gives -5
                    // and "p7" plus the extension gives 7.
                    String toConvert = fileName.substring(1, fileName.length() - MsgRecordImpl.ATTR_EXTENSION.length());
                    return (fileName.charAt(0) == 'n')
                            ? Long.parseLong("-" + toConvert)
                            : Long.parseLong(toConvert);
                }
            });

            return new MsgRecordIterator(sequenceRoot, attrFiles, serializer, safeLoad, transactionManager);
        }
    }

    public MsgRecord createMessageRecord() throws MsgStoreException {
        return createMessageRecordTx(null);
    }

    public void storeAttributes(Map attrs) throws IOException {
        storeAttributesTx(attrs, null);
    }

    public Map loadAttributes() throws IOException {
        synchronized (attrFile) {
            attributes = MsgStoreImpl.loadProps(attrFile);

            // A copy is returned, so changes the caller makes do not reach the in-memory
            // attributes.
            return (Map) attributes.clone();
        }
    }

    public int getSize() {
        // Counts the record attribute files currently in the directory, so it reflects the
        // directory at the moment of the call.
        return sequenceRoot.list(new FilenameSuffixFilter(MsgRecordImpl.ATTR_EXTENSION)).length;
    }

    public void storeData(Object data) throws IOException {
        storeDataTx(data, null);
    }

    public Object loadData() throws IOException {
        // Make sure the file exists
        try {
            // The data file is checked before opening, so a missing or unwritable file is reported
            // as an IOException carrying the store error.
            MsgStoreImpl.checkWorkingFile(dataFile, dataFile.getAbsolutePath(),"sequence data");
        } catch (MsgStoreException e) {
            log.error("Unable to create or write to the file " + dataFile.getAbsolutePath(), e);
            throw new IOException(e.toString());
        }

        FileInputStream in = new FileInputStream(dataFile);

        try {
            ObjectInputStream ois = new ObjectInputStream(in);
            // The object read back is whatever storeDataInternal last wrote; a class missing at
            // load time becomes an IOException.
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            log.error("Unable to load sequence provider data : ", e);
            throw new IOException("Unable to load sequence provider data : " + e.getMessage());
        } finally {
            in.close();
        }
    }

    public Object getSyncObject() {
        return syncObject;
    }

    /**
     * Creates a new message record in the current sequence and returns it. The name of the last created record is
     * kept in the in-memory sequence attributes and stored into the attributes file.
     */
    public MsgRecordTx createMessageRecordTx(MsgStoreTransaction t) throws MsgStoreException {
        Transaction transaction = (Transaction) t;
        String msgRecFilenameBase = null;
        MsgRecordTx retVal = null;

        // Name generation, record creation and saving the new last name happen under one lock, so
        // two concurrent calls cannot start from the same last name.
        synchronized (attrFile) {
            msgRecFilenameBase = MsgStoreImpl.generateNewName((String) attributes.get(LAST_MESSAGE_FILENAME_BASE),
                                                              attrFile.getAbsolutePath());

            retVal = new MsgRecordImpl(sequenceRoot, msgRecFilenameBase, serializer, safeLoad, transactionManager, transaction);

            // The in-memory last name is updated before the write, so the next call generates from
            // this name even if storing it fails.
            attributes.setProperty(LAST_MESSAGE_FILENAME_BASE, msgRecFilenameBase);
            try {
                // With no caller transaction, the attribute write is committed here; on an
                // IOException the local transaction is rolled back and the error is rethrown, then
                // wrapped as MsgStoreException below.
                if (transaction == null) {
                    try{
                        transaction = transactionManager.createTransaction();
                        MsgStoreImpl.storeProps(attrFile, attributes, ATTRIBUTES_FILE_HEADER, transaction);
                        transaction.commit();
                    } catch (IOException e) {
                        transaction.rollback();
                        throw e;
                    }
                }   else {
                    // In the caller's transaction the new last name becomes durable only when the
                    // caller commits.
                    MsgStoreImpl.storeProps(attrFile, attributes, ATTRIBUTES_FILE_HEADER, transaction);
    		    }
            } catch (IOException e) {
                log.error("", e);
                throw new MsgStoreException("Unable to store attributes", e);
            }
        }

        return retVal;
    }

    public void storeAttributesTx(Map attrs, MsgStoreTransaction t) throws IOException {
        // The caller's map itself receives the sequence name and serializer class if they are
        // missing.
        correctAttrs(attrs);

        Transaction transaction = (Transaction) t;
        synchronized (attrFile) {
    		// The passed map replaces the attributes entirely, including the last record name, so
    		// omitting it changes where name generation continues.
    		attributes.clear();
            attributes.putAll(attrs);

            if (transaction == null)    {
                transaction = transactionManager.createTransaction();
                MsgStoreImpl.storeProps(attrFile, attributes, ATTRIBUTES_FILE_HEADER, transaction);
                try {
                    // A commit failure rolls back the local transaction and is reported as a new
                    // IOException whose message gives no details of the cause.
                    transaction.commit();
                } catch (IOException e) {
                    transaction.rollback();
                    throw new IOException("Unable to store sequence attributes - cannot commit the transaction");
                }
    		}   else {
                MsgStoreImpl.storeProps(attrFile, attributes, ATTRIBUTES_FILE_HEADER, transaction);
			}
        }
    }

    private void correctAttrs(Map attrs) {
        // The attributes MUST include the name of this sequence and the name of the serializer implementation needed
        // to read and write its data.
        if (attrs.get(SEQUENCE_NAME_PROPERTY) == null) {
            // Only missing entries are filled; a name or serializer class already in the map is
            // kept as it is.
            attrs.put(SEQUENCE_NAME_PROPERTY, name);
        }
        // With no serializer, no class name is written, and a later reopen leaves the serializer
        // null.
        if (attrs.get(SERIALIZER_PROP_NAME) == null && serializer != null) {
            String serializerClassname = serializer.getClass().getName();
            attrs.put(SERIALIZER_PROP_NAME, serializerClassname);
        }
    }

    public void storeDataTx(Object data, MsgStoreTransaction t) throws IOException {
        Transaction transaction = (Transaction) t;
        if (transaction == null)    {
            transaction = transactionManager.createTransaction();
            try {
                storeDataInternal(data, transaction);
                transaction.commit();
            } catch (IOException e) {
                // A failed write or commit is rolled back and reported, so the caller never sees a
                // partly written data file as stored.
                transaction.rollback();
                throw new IOException("Unable to store sequence data - cannot commit the transaction");
            }
        }   else    {
            // Inside the caller's transaction nothing is committed here; the data file changes
            // when the caller commits.
            storeDataInternal(data, transaction);
        }
    }

    private void storeDataInternal(Object data, Transaction transaction) throws IOException {
        // Each call writes a new serialized object to the data file through the transaction, so
        // the file holds only the latest object.
        TransactionalFileOutputStream out = new TransactionalFileOutputStream(transaction, dataFile);
        ObjectOutputStream oos = new ObjectOutputStream(out);

        oos.writeObject(data);
        out.close();
    }

    /**
     * Returns the absolute file name of the passed name, resolved against the root of this sequence.
     */
    String relativeToAbsoluteFilename(String relativeSeqRoot) {
        return (sequenceRoot.getAbsolutePath() + File.separatorChar + relativeSeqRoot);
    }

    private static MsgSerializer loadSerializer(String serializerClassname) throws MsgStoreException {
        Class clazz = null;
        MsgSerializer retVal = null;

        //get the serializer class
        try {
            clazz = Class.forName(serializerClassname);
        } catch (ClassNotFoundException e) {
            throw new MsgStoreException("Unable to load the serializer class " + serializerClassname, e);
        }

        //instantiate the serializer class
        try {
            // newInstance needs an accessible no-argument constructor; a class that is not a
            // MsgSerializer fails the cast, and that error is caught here as well.
            retVal = (MsgSerializer) clazz.newInstance();
        } catch (Exception e) {
            throw new MsgStoreException("The passed serializer class " + serializerClassname +
                                        " cannot be either instantiated or doesn't implement " +
                                        MsgSerializer.class.getName(), e);
        }

        return retVal;
    }
}
