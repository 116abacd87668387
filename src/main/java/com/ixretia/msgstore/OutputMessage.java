package com.ixretia.msgstore;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message written to a stream: string headers, then the body written through this stream. The
 * headers go out as one block ahead of the first byte of the body; {@link InputMessage} reads
 * them back.
 */
public class OutputMessage extends FilterOutputStream {

    private Map headers = new LinkedHashMap();

    private boolean headersWritten = false;

    public OutputMessage(OutputStream out) {
        super(out);
    }

    /**
     * Sets the header; a header of the same name set earlier is replaced.
     */
    public void setStringHeader(String name, String value) {
        headers.put(name, value);
    }

    public void write(int b) throws IOException {
        writeHeaders();
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        writeHeaders();
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        writeHeaders();
        out.flush();
    }

    /**
     * The block is the number of headers, then each name and value in modified UTF-8.
     */
    private void writeHeaders() throws IOException {
        if (headersWritten) {
            return;
        }
        headersWritten = true;
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(headers.size());
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry header = (Map.Entry) it.next();
            dos.writeUTF((String) header.getKey());
            dos.writeUTF((String) header.getValue());
        }
        dos.flush();
    }
}
