/*
 * Stand-in for the server's MIME multipart writer: the stream a SOAP message writes itself to, over
 * the body of the message. SAAJ writes the multipart itself, so this passes the bytes on.
 */
package com.idoox.transport.mime;

import java.io.FilterOutputStream;
import java.io.IOException;

import com.ixretia.msgstore.OutputMessage;

public class MultipartOutputMessage extends FilterOutputStream {

    public MultipartOutputMessage(OutputMessage message) {
        super(message);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
