/*
 * Tests that WaspSOAPMessageSerializer stores SOAP 1.1 and 1.2 messages in records and loads them
 * back with their protocol, SOAPAction, body, MIME headers and attachment intact. It checks them
 * through the open store and again after a reopen. It also checks that a message under the
 * protocol name soap99 is stored but fails to load with an IOException.
 */
package com.ixretia.msgstore.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgSequence;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.msgstore.impl.file.StoreTestBase;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.junit.Test;

public class WaspSOAPMessageSerializerTest extends StoreTestBase {

    /**
     * Puts the same text in one body element and in an X-Trace MIME header, so assertLoaded can
     * check that both the body and the MIME headers survive storage.
     */
    private static WaspSOAPMessage message(String protocol, String text) throws Exception {
        WaspSOAPMessage message = (WaspSOAPMessage) WaspSOAPMessageSerializer.getMessageFactory(protocol)
                .createMessage();
        message.getSOAPBody().addChildElement("order", "o", "urn:orders").addTextNode(text);
        message.getMimeHeaders().addHeader("X-Trace", text);
        return message;
    }

    private static void assertLoaded(MsgRecord record, String protocol, String soapAction, String text)
            throws Exception {
        WaspSOAPMessage message = (WaspSOAPMessage) record.loadData();
        assertEquals(protocol, message.getXMLProtocol());
        assertEquals(soapAction, message.getSOAPAction());
        assertEquals(text, message.getSOAPBody().getTextContent());
        assertEquals(text, message.getMimeHeaders().getHeader("X-Trace")[0]);
    }

    @Test
    public void soapMessagesRoundTrip() throws Exception {
        MsgStoreTx store = load(tmp.getRoot());
        MsgSequence seq = store.createSequence("soap", new WaspSOAPMessageSerializer());

        WaspSOAPMessage soap11 = message("soap11", "t1");
        soap11.setSOAPAction("urn:order");
        seq.createMessageRecord().storeData(soap11);

        WaspSOAPMessage soap12 = message("soap12", "t2");
        soap12.addAttachmentPart(soap12.createAttachmentPart("attached text", "text/plain"));
        // saveChanges is called after the attachment is added so that the message's MIME content
        // includes it before it is stored.
        soap12.saveChanges();
        seq.createMessageRecord().storeData(soap12);

        // Round 0 reads through the store that wrote the records, and round 1 through a reopened
        // store that must rebuild them from the files; the reopen at the end of round 1 is not
        // checked.
        for (int round = 0; round < 2; round++) {
            Iterator records = seq.getOrderedMessages(true);
            assertLoaded((MsgRecord) records.next(), "soap11", "urn:order", "t1");
            MsgRecord record = (MsgRecord) records.next();
            // soap12 was never given a SOAPAction, so null is expected.
            assertLoaded(record, "soap12", null, "t2");
            AttachmentPart attachment = (AttachmentPart) ((SOAPMessage) record.loadData()).getAttachments().next();
            assertEquals("attached text", attachment.getContent());

            store = reopen(store, tmp.getRoot(), null);
            seq = store.getSequence("soap");
        }
    }

    @Test
    public void unknownProtocolFailsToLoad() throws Exception {
        MsgRecord record = load(tmp.getRoot()).createSequence("soap", new WaspSOAPMessageSerializer())
                .createMessageRecord();
        record.storeData(new WaspSOAPMessage(message("soap11", "t"), "soap99"));
        try {
            record.loadData();
            fail("loaded a message of an unknown protocol");
        } catch (IOException expected) {
        }
    }
}
