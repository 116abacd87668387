package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Map;

/**
 * A message sequence whose changes can join a transaction of the store. A null transaction makes
 * the call run in a transaction of its own.
 */
public interface MsgSequenceTx extends MsgSequence {

    public MsgRecordTx createMessageRecordTx(MsgStoreTransaction t) throws MsgStoreException;

    public void storeAttributesTx(Map attrs, MsgStoreTransaction t) throws IOException;

    public void storeDataTx(Object data, MsgStoreTransaction t) throws IOException;
}
