package com.ixretia.msgstore.impl.file;

import com.idoox.debug.Category;
import com.idoox.util.UUID;
import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.msgstore.MsgSequence;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.msgstore.impl.file.transaction.Transaction;
import com.ixretia.msgstore.impl.file.transaction.TransactionManager;
import com.ixretia.msgstore.impl.file.transaction.TransactionalDelete;
import com.ixretia.msgstore.impl.file.transaction.TransactionalFileOutputStream;
import com.ixretia.msgstore.impl.file.transaction.TransactionalMap;
import com.ixretia.msgstore.impl.file.transaction.TransactionalMkDir;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Module;
import org.idoox.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;

/**
 * Implementation of the MsgStore in the filesystem.
 * There is a repository root directory, in which every sequence has its own
 * directory. A sequence directory holds a <code>sequence.properties</code> file
 * with the name of the sequence.
 * If the repository root is a relative directory, it's taken as relative to the Wasp
 * installation directory. If no repository path is configured,
 * <code>store/default</code> is used.
 * 
 * Finding of sequences is done in the sequences loaded in memory, all access to
 * them is synchronized on the map of sequences.
 * 
 * @see MsgSequence
 */
 public class MsgStoreImpl extends MsgStoreTx implements Module {


    /**
     * This value is passed to every MsgSequenceImpl created by this store.
     */
    private boolean safeLoad = false;
    
    //repository root
    private File repRoot = null;
    private static Category log = Category.getCategory("com.ixretia.msgstore.impl.file.MsgStoreImpl");
    private HashMap sequenceMap = new HashMap();
    private Configurable moduleConfig = null;
    /**
     * Map keyed with the sequence name, which holds the objects on which 
     * the methods of the sequence synchronize
     */
    private Map syncObjects = java.util.Collections.synchronizedMap(new HashMap());
    
    private static final String DEFAULT_REPOSITORY_ROOT = "default";
    public static final String DEFAULT_REPOSITORY_DIR = "store";
    
    /**
     * These are used only by destroySequenceInternal, for the retry count and the pause in
     * milliseconds.
     */
    private static int DESTROY_ATTEMPT_LIMIT = 10;
    private static long DESTROY_PERIOD = 200;

    /**
     * The number of times loadProps tries to parse a properties file before it gives up.
     */
    private static int LOAD_ATTEMPT_LIMIT = 10;
    
    private TransactionManager transactionManager = null;
    private static final String JOURNAL_DIR = "__tx";
    
    /**
     * Loads and inits the message store and registers it as the "msg.store" initial reference
     * @param config the configuration : <<code>msgStore</code> cfg tag
     * @exception WaspInternalException the onbject cannot be initiliazed
     */
    public void load(Configurable config) throws WaspInternalException {
        
        moduleConfig = config;
        
        try {
            init(moduleConfig);
            // The store is registered as "msg.store" only after init succeeds. A MsgStoreException
            // is wrapped and nothing is registered.
            InitialReferencesRegistrar.addInitialReference("msg.store", this);
        } catch (MsgStoreException msge) {
            throw new WaspInternalException("Unable to initialize messge repository", msge);
        }
    }
    
  
    /**
     * Does nothing, the store is initialized in {@link #load(Configurable)}
     */
    public void init() throws WaspInternalException {
        
        
    }
    
    public void destroy() {
        destroyStore();
    }
    
    /**
     * Destroy needs to be called when you really want to destroy the object. 
     * Don't call it rashly, it is your responsibility to carefully plan when to call it
     */
    public void destroyStore() {
        transactionManager.destroy();
    }
    
    /**
     * Initializes the repository
     * @param config the cfg used for the repository
     * @throws MsgStoreException an exception during creation of the store was encountered
     */
    protected void init(Configurable config) throws MsgStoreException {
        // A null config is replaced by a runtime configurable, so the defaults below apply.
        if (config == null) config = Configurator.newRuntimeConfigurable();
        
        FileMsgStoreCfg cfg = (FileMsgStoreCfg)config.narrow(FileMsgStoreCfg.class);
        String repositoryPath = cfg.getRepositoryPath();
        if (repositoryPath == null) 
            repositoryPath = DEFAULT_REPOSITORY_DIR + File.separatorChar + DEFAULT_REPOSITORY_ROOT;
        
        //optional safe load setting
        Boolean sl = cfg.isSafeLoad();
        if (sl != null) {
            safeLoad = sl.booleanValue();
        }
        
        
        // This check is for a trailing separator. The substring keeps the whole length, so the
        // path is unchanged here. The relative branch below strips the separator itself.
        if (repositoryPath.lastIndexOf(File.separatorChar) == (repositoryPath.length()-1)) {
            repositoryPath = repositoryPath.substring(0, repositoryPath.length());
        }
        
        //check the repositotyPath -- absolute or relative?
        repRoot = new File(repositoryPath);
        if (!repRoot.isAbsolute()) {//relative, append wasp location and file separator char first
            String waspLoc = Wasp.getWaspLocation();
            // The separator is appended before a leading "file:" is removed. For example,
            // "file:/opt/wasp" becomes "/opt/wasp/", and with "store/default" the root is
            // "/opt/wasp/store/default".
            if (!waspLoc.endsWith("" + File.separatorChar)) waspLoc += File.separatorChar;
            if (waspLoc.startsWith("file:")) waspLoc = waspLoc.substring(5);
            
            if (repositoryPath.endsWith("" + File.separatorChar)) {
                repositoryPath = repositoryPath.substring(0, repositoryPath.length()-1);
            } 
            repositoryPath = waspLoc + repositoryPath;
            repRoot = new File(repositoryPath);
            
        }
        
        if (!repRoot.exists()) {//create the directory, it doesn't exist
            if (!repRoot.mkdirs()) throw new MsgStoreException("The repository root directory doesn't exist and cannot be created : "
                + repositoryPath);
        }
        if (!repRoot.isDirectory()) throw new MsgStoreException ("The repository root isn't a directory : "
            + repositoryPath);
        
        // The journal directory lives inside the repository root. That is why the loading loop
        // below skips the entry named JOURNAL_DIR.
        File journalDir = new File(repositoryPath + File.separatorChar + JOURNAL_DIR);
        
        transactionManager = new TransactionManager();
        try {
            transactionManager.init(journalDir);
        } catch (Exception ex) {
            log.error("", ex);
            throw new MsgStoreException("Unable to initialize transaction manager from "
                + journalDir);
        }
        
        
        //now load the sequences in the repository
        File[] sequences = getRepRoot().listFiles();
        // listFiles returns null if the root cannot be listed. The store then starts with no known
        // sequences.
        if (sequences == null) {
            return;
        }
        
        for (int i = 0; i < sequences.length; i++) {
            File sequenceFile = sequences[i];
            // A directory without exactly one matching properties file, or without "sequence.name"
            // in it, is ignored and is not known to the store.
            if (!JOURNAL_DIR.equals(sequenceFile.getName()) && sequenceFile.isDirectory()){             
                Map props = loadSequenceProperties(sequenceFile);
                if (props != null) {
                    String seqName = (String)props.get(MsgSequenceImpl.SEQUENCE_NAME_PROPERTY);
                    //put the sequence name and directory to the list of sequences, which are known
                    if (seqName != null) {
                        // If two directories carry the same sequence name, the one listed later
                        // replaces the earlier one in the map.
                        sequenceMap.put(seqName, sequenceFile);
                    }
                }
            }
        }
    }
    
    /**
     * Find a message sequence with the given name (without any particular message
     * serializer (so the messages will come in raw byte [] format)).
     * @param name this is the name of the sequenc, which will be returned
     * @return the message sequence with the following name specified (or null, if a sequence with
     *          this name doesn't exist)
     * @throws MsgStoreException thrown from the implementor, when a fail in message store appears
     */
    public MsgSequence getSequence(String name) throws MsgStoreException {
        return getSequence(name, null);
    }
     
    
    /**
     * Find a message sequence with the given name.
     * @param name this is the name of the sequenc, which will be returned
     * @param serializer this is the serializer, which is used to serialize/deserialize (and so create)
     *          the objects from the message sequence
     * @return the message sequence with the following name specified (or null, if a sequence with
     *          this name doesn't exist)
     * @throws MsgStoreException thrown from the implementor, when a fail in message store appears
     */
    public MsgSequence getSequence(String name, MsgSerializer serializer) throws MsgStoreException {
        
        //now get the directory holding the sequence
        File seq = null;
        
        // Only the lookup is done under the lock. The existence check and the creation of the
        // sequence object happen outside it.
        synchronized (sequenceMap) {
            seq = (File)sequenceMap.get(name);
            if (seq == null) return null;
        }

        

        if (!seq.exists()) {
            throw new RuntimeWrappedException("Cannot get the sequence - the directory doesn't exist, two or more threads cannot access the same sequence "
            + seq.getAbsolutePath());
        
        }
        // Each call returns a new MsgSequenceImpl. Instances for the same name share the lock
        // object from getSyncObject.
        return new MsgSequenceImpl(name, seq, serializer, getSyncObject(name), safeLoad, null, transactionManager);    
    }
    
    
    /**
     * Find the message sequences whose names match the supplied prefix. If no message sequences can be found,
     * returns an array with zero length.
     * @param prefix MsgSequence names should begin with the supplied prefix
     * @param serializer the serializer used by the returned sequences
     * @return all message sequences whose names match the supplied prefix
     */
    public MsgSequence[] findSequences(String prefix, MsgSerializer serializer) throws MsgStoreException {
        
        Vector retVal = new Vector();
        
        synchronized (sequenceMap) {
            
            Iterator sequenceEntries = sequenceMap.entrySet().iterator();
            while(sequenceEntries.hasNext()) {
                Map.Entry entry = (Map.Entry)sequenceEntries.next();
                String name = (String)entry.getKey();
                
                // An empty prefix matches every name, so findSequences("") returns all sequences.
                if (!name.startsWith(prefix)) {
                    continue;
                }
                
                File seq = (File)entry.getValue();


                //the directory holding the sequence has to exist
                if (!seq.exists()) {
                    throw new RuntimeWrappedException("Cannot get the sequence - the directory doesn't exist, two or more threads cannot access the same sequence"
                    + seq.getAbsolutePath());
                }

                // Sequence objects are built while the map lock is held, so the result matches a
                // single state of the map.
                MsgSequenceImpl sequence =  new MsgSequenceImpl(name, seq, serializer, getSyncObject(name), safeLoad, null, transactionManager); 
                retVal.add(sequence);
            }
            
        } 
        // With no match the result is a zero-length array, never null.
        return (MsgSequence[])retVal.toArray(new MsgSequence[0]);
    }
    
    /**
     * Find the message sequences whose names match the supplied prefix. If no message sequence can be found,
     * returns an array with zero length.
     * @param prefix MsgSequence names should begin with the supplied prefix
     * @return the message sequences whose names match the supplied prefix
     */
    public MsgSequence[] findSequences(String prefix) throws MsgStoreException {
        return findSequences(prefix, null);
    }
    
    /**
     * Gets the names of all sequences.
     * Returns an empty array, if there are no MsgSequences available yet.
     * @return the names of all MsgSequences
     */
    public String[] getSequenceNames() {
        Map mapClone = null;
        synchronized (sequenceMap) {
            // The map is cloned under the lock so that the array can be built outside it.
            mapClone = (Map)sequenceMap.clone();
        }
        
        return (String[])mapClone.keySet().toArray(new String[0]);
        
    }
    
    /**
     * Creates the message sequence with the specified name and message
     * serializer. Throws MsgStoreException, if a MsgSequence 
     * with given name already exists.
     * @param name MsgSquence name
     * @param serializer message serializer
     * @return the newly created MsgSequence
     * @throws MsgStoreException thrown from the implementor, when a fail in message store appears
     *              e.g. this exception is thrown, when a sequence with this name already exists
     */
    public MsgSequence createSequence(String name, MsgSerializer serializer) throws MsgStoreException {
        return createSequenceTx(name, serializer, null);
    }
    
   
    /**
     * Destroys the message sequence with the given name. The sequence
     * has to exists (otherwise the method throws exception).
     * As soon as the transaction has been committed, client is not allowed to 
     * use the sequence object further. If the same sequence (having the same name) 
     * is created later, the object has to be retrieved using {@link #getSequence(String)}
     * or {@link #getSequence(String, MsgSerializer)} methods.
     * @param sequenceName MsgSquence name
     * @throws MsgStoreException thrown from the implementor, when a fail in message store appears
     *              e.g. this exception is thrown when no sequence with this name exists
     */
    public void destroySequence(String sequenceName) throws MsgStoreException {
        destroySequenceTx(sequenceName, null);
    }
    
    
    
    /**
     * Destroys the specified message sequence, inside the passed transaction.
     * @see #destroySequence(String)
     * @param t Transaction instance to pass with the invocation. If null,
     * the invocation is implicitly tranactional
     */
    public void destroySequenceTx(String sequenceName, MsgStoreTransaction t) throws MsgStoreException {
        
        // The cast means only transactions from this store's transaction manager are accepted. Any
        // other MsgStoreTransaction fails with ClassCastException.
        Transaction tx = (Transaction)t;
        
        if (sequenceName == null) {
            throw new MsgStoreException("Unable to remove sequence with a null name");
        }
        synchronized(sequenceMap) {
            File seq = (File)sequenceMap.get(sequenceName);
            if (seq == null) {
                throw new MsgStoreException("Unable to destroy sequence : the sequence "
                + sequenceName + " doesn't exist");
            }
            
            //delete the sequence from the maps
            if (tx == null) {
                // In the implicit case the entries are removed from both maps once the transaction
                // has committed, so a failed destroy leaves the sequence known to the store.
                tx = transactionManager.createTransaction();
                destroySequenceInternal(seq, sequenceName, tx);
                
                try {
                    tx.commit();
                } catch (IOException ioex) {
                    tx.rollback();
                    throw new MsgStoreException("Unable to commit transaction - cannot remove sequence", ioex);
                }
                syncObjects.remove(sequenceName);
                sequenceMap.remove(sequenceName);
                
            } else {
                // Inside a caller's transaction, both removals go through a TransactionalMap that
                // wraps the same map and tx, like the deletes that follow.
                Map tempmap = new TransactionalMap(tx, syncObjects);
                tempmap.remove(sequenceName);
                tempmap = new TransactionalMap(tx, sequenceMap);
                tempmap.remove(sequenceName);
                destroySequenceInternal(seq, sequenceName, tx);
            }
        }
    }
    
    
    /**
     * Creates the message sequence with the specified name and message
     * serializer, inside the passed transaction. 
     * @see #createSequence(String, MsgSerializer)
     * @param t Transaction instance to pass with the invocation. If null,
     * the invocation is implicitly tranactional
     */
    public MsgSequenceTx createSequenceTx(String name, MsgSerializer serializer, MsgStoreTransaction t) throws MsgStoreException {
        Transaction tx = (Transaction)t;

        if (name == null) {
            throw new MsgStoreException("Cannot create a sequence with a null name");
        }
        
        synchronized (sequenceMap) {
            if (sequenceMap.containsKey(name)) throw new MsgStoreException ("The sequence "
                + name + " already exists ");

            // The directory is named by a fresh UUID, not by the sequence name, so any sequence
            // name is accepted as a key. At load time the name is read back from "sequence.name"
            // in the directory's properties file.
            File seq = new File(relativeToAbsoluteFilename(UUID.uuidgen()));
            if (tx == null) {
                tx = transactionManager.createTransaction();
                new TransactionalMkDir(tx, seq);
                MsgSequenceImpl retVal = new MsgSequenceImpl(name, seq, serializer, getSyncObject(name), safeLoad, tx, transactionManager);
                // The name is put into the map before the commit, so a concurrent create of the
                // same name under the lock already sees it. On a failed commit it is removed again
                // before the rollback.
                sequenceMap.put(name, seq);
                
                
                try {
                    tx.commit();
                } catch (IOException innerEx) {
                    sequenceMap.remove(name);
                    tx.rollback();
                    throw new MsgStoreException("Unable to create a new sequence - cannot commit a transation", innerEx);
                }
                return retVal;
            } else {
                new TransactionalMkDir(tx, seq);
                // The sequence object is built with the caller's transaction, so its setup joins
                // that transaction and is not committed here. Committing or rolling back is left
                // to the caller.
                MsgSequenceImpl retVal = new MsgSequenceImpl(name, seq, serializer, getSyncObject(name), safeLoad, tx, transactionManager);
                // The map change goes through a TransactionalMap that wraps the same map and tx,
                // rather than a direct put as in the implicit branch.
                Map tempMap = new TransactionalMap(tx, sequenceMap);
                tempMap.put(name, seq);
                return retVal;
            }
        }
    }
    
    
    /**
     * The transaction comes from the same manager that created the journal under the repository
     * root.
     */
    public MsgStoreTransaction beginTransaction() {
        return transactionManager.createTransaction();
    }
    
    
    
    public void commitTransaction(MsgStoreTransaction transaction) throws IOException {
        ((Transaction)transaction).commit();
    }
    
    
    public void rollbackTransaction(MsgStoreTransaction transaction) throws IOException {
        ((Transaction)transaction).rollback();
    }
    
    
    
    
    
    
    
    private void destroySequenceInternal(File seq, String sequenceName, Transaction tx) throws MsgStoreException { 
        try {
            // The loop stops as soon as the directory no longer exists. Without a transaction it
            // allows up to DESTROY_ATTEMPT_LIMIT passes.
            for (int i = 0; seq.exists() && i < DESTROY_ATTEMPT_LIMIT; i++) {
                // Setting i to the limit makes this the last pass. In the catch below, i >= limit
                // then holds, so the IOException goes to the outer handler and is logged instead
                // of retried.
                if (tx != null) i = DESTROY_ATTEMPT_LIMIT;//a transactional delete is attempted only once
                try {
                    if (!seq.exists()) throw new MsgStoreException ("Unable to destroy sequence while its direcotory doesn't exist "
                        + seq.getAbsolutePath());
                    
                    // Files are deleted one level deep before the directory itself, because
                    // File.delete removes only an empty directory.
                    File[] contentFiles = seq.listFiles();
                    if (contentFiles != null) {
                        for (int j = 0; j < contentFiles.length; j++) {
                            File curr = contentFiles[j];
                            if (tx == null) {
                                deleteWorkingFile(curr);
                            } else {
                                new TransactionalDelete(tx, curr.getAbsoluteFile());
                            }
                        }
                    }
                    
                    if (tx == null) {
                        deleteWorkingFile(seq);
                    } else {
                        new TransactionalDelete(tx, seq);
                    }
                } catch (IOException ioex) {
                    //retry after a pause until the attempt limit is reached
                    if (i >= DESTROY_ATTEMPT_LIMIT) {
                        throw ioex;
                    }
                    
                    // A failed non-transactional delete is retried after DESTROY_PERIOD. With 10
                    // attempts at 200 ms this waits at most about 2 s in total.
                    try {
                        Thread.sleep(DESTROY_PERIOD);
                    } catch (InterruptedException iex) {
                      
                    }
                }
            }
        }  catch (IOException innerEx) {
            log.error("Unable to delete the directory " + seq);
            throw new MsgStoreException("Unable to delete the directory " + seq, innerEx);
        }
    }
    
    /**
     * Load the properties and returns the default properties map
     * @param sequenceDir the directory of the sequence, from which the file is to be loaded
     * @return the default map (holding any properties saved in the file), or null if there
     *          isn't exactly one properties file or it cannot be read
     */
    private Map loadSequenceProperties(File sequenceDir) {
        File[] propsFiles = sequenceDir.listFiles(new FilenameSuffixFilter(MsgSequenceImpl.ATTRIBUTE_FILE_NAME));
        if (propsFiles == null || propsFiles.length != 1) {
            return null;
        }
        
        Map props = null;
        try {
            props = loadProps(propsFiles[0]);
        } catch (IOException e) {
             return null;
        }
            
        
        return props;
    }
    
    /**
     * Gets the directory, where the repository root is
     * @return the repository root directory
     */
    private File getRepRoot() {
        
        if (repRoot == null) {
            log.error("The store hasn't been initialized or has been initialized incorrectly");
        }
        
        return repRoot;
    }
    
    /**
     * Transforms the relative filename to the absolute one
     * (checks repoisitory root's filepath, adds it to the relative)
     * @param relative the relative filename
     * @return the absolute filename of the file, which was relative before
     */
    private String relativeToAbsoluteFilename(String relative) {
        return getRepRoot().getAbsolutePath() + File.separatorChar + relative;
    }
    
    /**
     * Checks, whether the file is writable, throws an exception if it isn't.
     * The file is created if it doesn't exist.
     * 	
     * @param	toCheck the file to be checked
     * @param filePath - the filepath, which is to be used in case of an exception
     * @param msg - the message to be used in the exception
     * @throws MsgStoreException an exception is thrown after fail is encountered
     */
    public static void checkWorkingFile(File toCheck, String filePath, String msg) throws MsgStoreException {
        
        // createNewFile's boolean result is not checked. If another process creates the file
        // first, the canWrite check below still applies.
        if (!toCheck.exists()) {
            try {
                toCheck.createNewFile();
            } catch (IOException e) {
                throw new MsgStoreException("Cannot create a " + msg + " file", e);
            }
            
        }
        
        if (!toCheck.canWrite()) {
            throw new MsgStoreException("Cannot write to the " + msg + " file : " + filePath);
        }
    }
    
    /**
     * Loads properties from the file supplied, retrying up to LOAD_ATTEMPT_LIMIT times while they
     * cannot be read
     * @param file the file from which the properties will be loaded
     * @return the loaded properties
     * @throws IOException there's a problem with the file, e.g. it cannot be found or parsed
     */
    public static synchronized Properties loadProps(File file) throws IOException {
        
        Properties result = null;
        // A failure to open the file propagates as IOException from the constructor. A failure
        // while parsing is retried every 10 ms up to LOAD_ATTEMPT_LIMIT times, with a new stream
        // and a new Properties each time, and is then thrown as IOException.
        for (int attempt = 1; ; attempt++) {
            result = new Properties();
            java.io.FileInputStream is = new java.io.FileInputStream(file);
            try {
                result.load(is);
                break;
            } catch (Exception e) {
                if (attempt >= LOAD_ATTEMPT_LIMIT) {
                    throw new IOException("Unable to parse the properties file " + file, e);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException iex) {
                    
                }
                
            } finally {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            
        }
        
        
        return result;	
        
    }
    
    /**
     * Stores the properties held in the file supplied
     * @param file the file to which the properties will be stored to
     * @param props the properties to be saved
     * @param header the comment to be added as a header to the stored file
     * @param tx the transaction to write in, or null to write the file directly
     * @throws IOException there's a problem with the file, e.g. it cannot be found, there's no validity check performed
     */
    public static synchronized void storeProps(File file, Properties props, String header, Transaction tx) throws IOException {
        
        
        if (tx == null) {
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            try {
                props.store(out, header);
            } finally {
                out.close();
            }
        } else {
            // The transactional stream writes through tx, so the file is written as part of that
            // transaction and not directly as in the branch above.
            TransactionalFileOutputStream out = new TransactionalFileOutputStream(tx, file);
            props.store(out, header);
            out.close();
        }
	
    }

	
    /**
     * Generate the new name from the given parameters, for a new message.
     * The name is the decimal sequence counter prefixed with "n" for negative
     * and "p" for non-negative values.
     * The counter starts at Long.MIN_VALUE and rewinds to Long.MIN_VALUE after Long.MAX_VALUE.
     * @param oldSeqCounterStr the original name, which is to be generated of
     * @param filename the file name used in error messages
     * @return the new unique name of the message
     */
    public static String generateNewName(String oldSeqCounterStr, String filename) {
        
        // For example, "p5" gives 6 and returns "p6". "n3" is read as -3, gives -2 and returns
        // "n2". A null value starts at Long.MIN_VALUE, which returns "n9223372036854775808".
        long seqCounter = -1;
        if (oldSeqCounterStr != null) {
            // Any value not starting with "n" or "p" is rejected, and so is an unparsable number
            // after the prefix.
            if (oldSeqCounterStr.startsWith("n")) {
                //cut the self property char
                oldSeqCounterStr = '-' + oldSeqCounterStr.substring(1);
            } else if (oldSeqCounterStr.startsWith("p")) {
                //again, cut the self property char
                oldSeqCounterStr = oldSeqCounterStr.substring(1);
            } else {
                throw new RuntimeWrappedException("Error in the properties file, incorrect format of the sequence "
                + " counter " + oldSeqCounterStr);
            }
            try {
                seqCounter = Long.parseLong(oldSeqCounterStr);
            } catch (NumberFormatException nfe) {
                throw new RuntimeWrappedException("Error in the properties file, cannot parse " + oldSeqCounterStr
                + " to string; file " + filename, nfe);
            }
            //increment the sequence number
            if (seqCounter < Long.MAX_VALUE) {
                seqCounter++;
            } else {
                //rewind
                seqCounter = Long.MIN_VALUE;
            }
            
        } else {
            //this is the first name to be generated, otherwise the oldSeqCounter would have a value
            seqCounter = Long.MIN_VALUE;
        }
        
        oldSeqCounterStr = Long.toString(seqCounter);
        if (seqCounter < 0) {
            // substring(1) drops the minus sign, because the "n" prefix already marks a negative
            // value.
            oldSeqCounterStr = "n" + oldSeqCounterStr.substring(1);
        } else {
            oldSeqCounterStr = "p" + oldSeqCounterStr;
        }
        
        return oldSeqCounterStr;
    }
	
     
    /**
     * Tries to delete file 
     * @param toDelete the file, which should be deleted
     * @throws IOException the file passed cannot be deleted
     */
    public static void deleteWorkingFile(File toDelete) throws IOException {
        
        // A null or missing file is not an error. Only an existing file that cannot be deleted
        // raises IOException.
        if (toDelete != null) {
            if (toDelete.exists()) {
                if (!toDelete.delete()) {
                    throw new IOException("Unable to delete file "
                    + toDelete.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Gets the synchronized object for the given key
     * @param key The key
     * @return The synchronized object for the given key. It creates new object, if there is not such object yet for the key.
     */
    private Object getSyncObject(String key) {
        // syncObjects is already a synchronized map, but the get-then-put must be atomic as a
        // whole. Otherwise two threads could create different lock objects for the same name.
        synchronized (syncObjects) {
            
            Object syncObj = syncObjects.get(key);
            if (syncObj == null) {
                // new String gives a distinct object for each name, never an interned string that
                // other code could also lock on. Every MsgSequenceImpl for the same name gets this
                // one object while the entry stays in syncObjects.
                syncObj = new String(key + "_sync");
                syncObjects.put(key, syncObj);
            }
            return syncObj;
        }
    }


}
