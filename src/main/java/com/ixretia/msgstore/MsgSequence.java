package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A named sequence of message records, with attributes and data of its own.
 */
public interface MsgSequence {

    public String getName();

    /**
     * Iterates over the records as {@link MsgRecord}s; <code>remove()</code> destroys the last one.
     */
    public Iterator getMessages();

    /**
     * Iterates over the records in the order of their creation, or in the reverse order.
     */
    public Iterator getOrderedMessages(boolean ascending);

    public MsgRecord createMessageRecord() throws MsgStoreException;

    public int getSize();

    public void storeAttributes(Map attrs) throws IOException;

    public Map loadAttributes() throws IOException;

    public void storeData(Object data) throws IOException;

    public Object loadData() throws IOException;

    /**
     * The object shared by every instance of this sequence, for clients to synchronize on.
     */
    public Object getSyncObject();
}
