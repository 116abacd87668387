package com.ixretia.msgstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores the messages of a sequence into its records and loads them back. A sequence keeps the
 * class name of its serializer, so the class needs a public no-argument constructor.
 */
public interface MsgSerializer {

    /**
     * Writes the message into the record's output stream.
     */
    public void store(MsgRecord msgRecord, Object message, OutputStream os) throws IOException;

    /**
     * Reads a message that {@link #store} wrote from the record's input stream.
     */
    public Object load(MsgRecord msgRecord, InputStream is) throws IOException;
}
