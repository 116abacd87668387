/*
 * Stand-in for the server's JAXM provider connection. It only makes message factories: their
 * messages are WaspSOAPMessages over SAAJ messages of the profile's SOAP version.
 */
package org.ixretia.wasp.messaging;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspSOAPMessage;

public class WaspProviderConnection implements ProviderConnection {

    /**
     * @param profile "soap11" or "soap12"
     */
    public MessageFactory createMessageFactory(final String profile) throws JAXMException {
        String protocol;
        if ("soap11".equals(profile)) {
            protocol = SOAPConstants.SOAP_1_1_PROTOCOL;
        } else if ("soap12".equals(profile)) {
            protocol = SOAPConstants.SOAP_1_2_PROTOCOL;
        } else {
            throw new JAXMException("Unsupported profile " + profile);
        }
        final MessageFactory factory;
        try {
            factory = MessageFactory.newInstance(protocol);
        } catch (SOAPException e) {
            throw new JAXMException("Unable to create a message factory for " + profile, e);
        }
        return new MessageFactory() {
            public SOAPMessage createMessage() throws SOAPException {
                return new WaspSOAPMessage(factory.createMessage(), profile);
            }

            public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
                return new WaspSOAPMessage(factory.createMessage(headers, in), profile);
            }
        };
    }

    /**
     * Always throws, whereas JAXM's getMetaData returns a ProviderMetaData describing the
     * provider.
     */
    public ProviderMetaData getMetaData() throws JAXMException {
        throw new JAXMException("No provider metadata in this stand-in");
    }

    /**
     * Always throws, whereas a JAXM ProviderConnection hands the message to its messaging provider
     * for delivery.
     */
    public void send(SOAPMessage message) throws JAXMException {
        throw new JAXMException("This stand-in sends no messages");
    }

    public void close() {
    }
}
