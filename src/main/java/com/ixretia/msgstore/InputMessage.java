package com.ixretia.msgstore;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message read from a stream that an {@link OutputMessage} wrote: the header block is read when
 * the message is created, and the body is then read through this stream.
 */
public class InputMessage extends FilterInputStream {

    private Map headers = new LinkedHashMap();

    public InputMessage(InputStream in) throws IOException {
        super(in);
        DataInputStream dis = new DataInputStream(in);
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String name = dis.readUTF();
            headers.put(name, dis.readUTF());
        }
    }

    /**
     * @return the names of the headers, in the order they were written
     */
    public Collection getHeaderNames() {
        return headers.keySet();
    }

    /**
     * @return the value of the header, or null if the message has no header of this name
     */
    public String getStringHeader(String name) {
        return (String) headers.get(name);
    }
}
