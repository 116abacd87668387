package com.ixretia.msgstore;

/**
 * Thrown when the message store fails to create, find or change a sequence or a record.
 */
public class MsgStoreException extends Exception {

    public MsgStoreException(String message) {
        super(message);
    }

    public MsgStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
