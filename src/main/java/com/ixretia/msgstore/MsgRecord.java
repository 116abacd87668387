package com.ixretia.msgstore;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * A message record of a sequence: the message data, its attributes and its metadata. Each method
 * runs in a transaction of its own.
 */
public interface MsgRecord {

    public void storeData(Object msg) throws IOException;

    public Object loadData() throws IOException;

    public void storeAttributes(Map attrs) throws IOException;

    public Map loadAttributes() throws IOException;

    public void storeMetadata(Serializable data) throws IOException;

    public Object loadMetadata() throws IOException;

    public void destroy() throws IOException;
}
