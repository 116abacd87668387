/*
 * Stand-in for the server's SOAP message: hands on to a SAAJ message of the SOAP version it was
 * made for, and keeps that profile and the SOAPAction beside it.
 */
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * getSOAPHeader, getProperty and setProperty are not overridden, so they fall to SAAJ's
 * SOAPMessage base versions, which throw UnsupportedOperationException instead of reaching the
 * wrapped message.
 */
public class WaspSOAPMessage extends SOAPMessage {

    private final SOAPMessage message;
    private final String xmlProtocol;
    private String soapAction;

    public WaspSOAPMessage(SOAPMessage message, String xmlProtocol) {
        this.message = message;
        this.xmlProtocol = xmlProtocol;
    }

    /**
     * @return the profile the message was made for: "soap11" or "soap12"
     */
    public String getXMLProtocol() {
        return xmlProtocol;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    /**
     * Stored only on this wrapper; the wrapped message's MIME headers get no SOAPAction from it.
     */
    public void setSOAPAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public void setContentDescription(String description) {
        message.setContentDescription(description);
    }

    public String getContentDescription() {
        return message.getContentDescription();
    }

    public SOAPPart getSOAPPart() {
        return message.getSOAPPart();
    }

    public SOAPBody getSOAPBody() throws SOAPException {
        return message.getSOAPBody();
    }

    public void removeAllAttachments() {
        message.removeAllAttachments();
    }

    public int countAttachments() {
        return message.countAttachments();
    }

    public Iterator<AttachmentPart> getAttachments() {
        return message.getAttachments();
    }

    public Iterator<AttachmentPart> getAttachments(MimeHeaders headers) {
        return message.getAttachments(headers);
    }

    public void removeAttachments(MimeHeaders headers) {
        message.removeAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return message.getAttachment(element);
    }

    public void addAttachmentPart(AttachmentPart attachment) {
        message.addAttachmentPart(attachment);
    }

    public AttachmentPart createAttachmentPart() {
        return message.createAttachmentPart();
    }

    public MimeHeaders getMimeHeaders() {
        return message.getMimeHeaders();
    }

    public void saveChanges() throws SOAPException {
        message.saveChanges();
    }

    public boolean saveRequired() {
        return message.saveRequired();
    }

    public void writeTo(OutputStream out) throws SOAPException, IOException {
        message.writeTo(out);
    }
}
