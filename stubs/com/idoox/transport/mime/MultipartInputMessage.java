/*
 * Stand-in for the server's MIME multipart reader: the stream a SOAP message is read from, over
 * the body of the message. SAAJ parses the multipart itself, so this passes the bytes on.
 */
package com.idoox.transport.mime;

import java.io.FilterInputStream;

import com.ixretia.msgstore.InputMessage;

public class MultipartInputMessage extends FilterInputStream {

    public MultipartInputMessage(InputMessage message) {
        super(message);
    }
}
