package com.ixretia.msgstore.impl;

import com.idoox.debug.Category;
import com.idoox.transport.mime.MultipartInputMessage;
import com.idoox.transport.mime.MultipartOutputMessage;
import com.ixretia.msgstore.InputMessage;
import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.OutputMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.idoox.util.RuntimeWrappedException;
import org.ixretia.wasp.messaging.WaspProviderConnection;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * This class is responsible for loading a Wasp SOAPMessage from an input stream
 * and for storing the SOAP message into an output stream.
 */
public class WaspSOAPMessageSerializer implements MsgSerializer {

    private static Category log = Category.getCategory("com.ixretia.msgrepository.impl.WaspSOAPMessageSerializer");

    /**
     * Each MIME header of the message is stored under its name with this prefix. Only header names
     * starting with it are restored into the SOAP message's MIME headers when a message is loaded;
     * other header names in the stored stream are ignored.
     */
    private final static String MIME_PREFIX = "MIME_HEADER_";

    /**
     * One provider connection shared by every serializer instance. It creates the message
     * factories.
     */
    private static WaspProviderConnection providerConnection;

    /**
     * Cache of message factories keyed by XML protocol name. Every access holds the map's own
     * lock.
     */
    private static Map messageFactoryMap;

    static {
        messageFactoryMap = java.util.Collections.synchronizedMap(new java.util.HashMap());

        // Any failure here is thrown out of the static initializer, so the class fails to
        // initialize and cannot be used at all.
        try {
            providerConnection = (WaspProviderConnection) ProviderConnectionFactory
                    .newInstance().createConnection();

        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to load a message; reason : " + e.getMessage());
        }

        // The factories for soap11 and soap12 are created up front, so loads of these protocols
        // find them without creating one.
        try {
            messageFactoryMap.put("soap11", providerConnection.createMessageFactory("soap11"));
        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to create a message factory for protocol soap11"
                    + " reason : " + e.getMessage());
        }

        try {
            messageFactoryMap.put("soap12", providerConnection.createMessageFactory("soap12"));
        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to create a message factory for protocol soap12"
                    + " reason : " + e.getMessage());
        }
    }

    /**
     * Stores a Wasp SOAP message into the output stream.
     * 
     * @param m
     *          The Wasp SOAP message
     */
    public void store(MsgRecord msgRecord, Object m, OutputStream os) throws IOException {

        // The message must be a WaspSOAPMessage; any other object fails with a ClassCastException.
        WaspSOAPMessage message = (WaspSOAPMessage) m;
        String soapActionHeaderValue = message.getSOAPAction();
        String xmlProtocol = message.getXMLProtocol();
        // The following code replaces the null values of soapAction and xmlProtocol 
        // with the string "null" (they may be null when those fields are not set).
        if (soapActionHeaderValue == null)
            soapActionHeaderValue = "null";
        if (xmlProtocol == null)
            xmlProtocol = "null";

        // Stream layout: the SOAPAction line, then the XML protocol line, each UTF-8 and ended by
        // CRLF, then the MIME headers and the multipart body. load reads the parts back in this
        // same order.
        os.write(soapActionHeaderValue.getBytes(com.idoox.wasp.Constants.UTF_8));
        writeLineEnd(os);
        os.write(xmlProtocol.getBytes(com.idoox.wasp.Constants.UTF_8));
        writeLineEnd(os);
        try {
            OutputMessage outputMsg = new OutputMessage(os);
            // The MIME headers are put into the OutputMessage before the body is written through
            // the multipart wrapper.
            transformMimeHeaders(m, outputMsg);
            message.writeTo(new MultipartOutputMessage(outputMsg));
        } catch (SOAPException e) {
            // A SOAPException becomes an IOException to fit the interface signature; only its text
            // is kept.
            throw new IOException(e.toString());
        }
    }

    /** 
     * Loads a Wasp SOAP message from the input stream; creates this object.
     *
     * @return  The Wasp SOAPMessage
     */
    public Object load(MsgRecord msgRecord, InputStream is) throws IOException {

        // A stream that ends before a line terminator yields whatever was read, possibly an empty
        // string.
        String soapActionHeaderValue = readLine(is);
        String xmlProtocol = readLine(is);

        // A stored SOAPAction whose text is exactly "null" cannot be told apart from an unset one
        // and loads as null.
        if ("null".equals(soapActionHeaderValue))
            soapActionHeaderValue = null;

        if ("null".equals(xmlProtocol))
            xmlProtocol = null;

        MessageFactory messageFactory = null;
        WaspSOAPMessage message = null;

        try {
            messageFactory = getMessageFactory(xmlProtocol);
        } catch (JAXMException e) {
            log.error("", e);
            throw new IOException("Unable to create a message factory for protocol " + xmlProtocol + " reason : "
                    + e.getMessage());
        }

        try {
            InputMessage msg = new InputMessage(is);
            MimeHeaders mimeHeaders = untransformMimeHeaders(msg);
            message = (WaspSOAPMessage) messageFactory.createMessage(mimeHeaders, new MultipartInputMessage(msg));
        } catch (SOAPException e) {
            log.error("", e);
            throw new IOException("Unable to create a message; protocol " + xmlProtocol + " reason : " + e.getMessage());
        }
        // The SOAPAction is kept on its own line rather than among the MIME headers, so it is set
        // again here; a null leaves it unset.
        message.setSOAPAction(soapActionHeaderValue);

        return message;
    }

    /** 
     * This helper method writes a CRLF line terminator to the 
     * output stream.
     *
     * @param   os  The output stream
     */
    private void writeLineEnd(OutputStream os) throws IOException {
        os.write('\r');
        os.write('\n');
    }

    /**
     * A convenience method for creating and caching a message factory.
     * 
     * @param xmlProtocol
     *          The XML protocol( soap11 or soap12)
     * 
     * @return The message factory for the particular xml protocol.
     */
    public static MessageFactory getMessageFactory(String xmlProtocol) throws JAXMException {

        // Plain lookup first. On a miss, lock and check again so that only one factory is created
        // per protocol. A null factory is not cached, so the next call tries to create it again.
        MessageFactory factory = (MessageFactory) messageFactoryMap.get(xmlProtocol);
        if (factory == null) {
            synchronized (messageFactoryMap) {
                factory = (MessageFactory) messageFactoryMap.get(xmlProtocol);
                if (factory == null) {
                    factory = providerConnection.createMessageFactory(xmlProtocol);
                    if (factory != null) {
                        messageFactoryMap.put(xmlProtocol, factory);
                    }
                }
            }
        }
        return factory;
    }

    /**
      * A convenience method for getting a factory for creating SOAP connections.
      * 
      * @return The provider connection.
      */
    public static WaspProviderConnection getProviderConnection() {
        return providerConnection;
    }

    /**
     * Reads one line ended by LF and decodes it as UTF-8, as store writes it. CR bytes are dropped
     * rather than kept. eolState: -1 before any CR, 0 after a CR, 1 after the LF that ends the
     * loop.
     */
    private String readLine(InputStream m) throws IOException {

        int nextChar = -1;
        int eolState = -1;
        java.io.ByteArrayOutputStream buff = new java.io.ByteArrayOutputStream();

        while (eolState != 1) {
            nextChar = m.read();
            if (nextChar == -1) {
                // end of stream before the line terminator
                break;
            }
            if (nextChar == '\r') {
                eolState = 0;
            } else if (nextChar == '\n') {
                eolState = 1;
            } else {
                buff.write(nextChar);
            }
        }
        return buff.toString(com.idoox.wasp.Constants.UTF_8);
    }

    /**
     * Copies every MIME header of the message into the OutputMessage as a string header, with the
     * name prefixed by MIME_PREFIX.
     */
    private void transformMimeHeaders(Object m, OutputMessage msg) {

        WaspSOAPMessage soapMessage = (WaspSOAPMessage) m;
        MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();

        Iterator it = mimeHeaders.getAllHeaders();

        while (it.hasNext()) {
            MimeHeader header = (MimeHeader) it.next();
            msg.setStringHeader(MIME_PREFIX + header.getName(), header.getValue());
        }
    }

    /**
     * Rebuilds MimeHeaders from only those stored names that start with MIME_PREFIX, without the
     * prefix.
     */
    private MimeHeaders untransformMimeHeaders(InputMessage msg) throws IOException {

        Iterator it = msg.getHeaderNames().iterator();
        MimeHeaders mimeHeaders = new MimeHeaders();

        while (it.hasNext()) {
            String name = (String) it.next();
            if (name.startsWith(MIME_PREFIX)) {
                String value = msg.getStringHeader(name);
                mimeHeaders.addHeader(name.substring(MIME_PREFIX.length()), value);
            }
        }
        return mimeHeaders;
    }
}
