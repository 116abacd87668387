package com.ixretia.msgstore;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * A message record whose changes can join a transaction of the store. A null transaction makes the
 * call run in a transaction of its own.
 */
public interface MsgRecordTx extends MsgRecord {

    public void storeDataTx(Object msg, MsgStoreTransaction t) throws IOException;

    public void storeAttributesTx(Map attrs, MsgStoreTransaction t) throws IOException;

    public void storeMetadataTx(Serializable data, MsgStoreTransaction t) throws IOException;

    public void destroyTx(MsgStoreTransaction t) throws IOException;
}
