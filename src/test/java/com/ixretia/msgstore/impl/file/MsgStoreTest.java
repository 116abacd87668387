/*
 * Exercises the file store through its public interfaces: creating, finding and destroying
 * sequences, the creation order of records and their removal through the iterator, and the data,
 * attributes and metadata of records and sequences. It also covers what survives reopening the
 * repository, including a sequence whose attribute file is damaged. Every sequence uses
 * TextSerializer, so record data goes in and comes out as strings.
 */
package com.ixretia.msgstore.impl.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgSequence;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MsgStoreTest extends StoreTestBase {

    /**
     * Loads each remaining record's data in iteration order; the String cast holds only for
     * sequences that use TextSerializer.
     */
    private static List<String> data(Iterator records) throws IOException {
        List<String> result = new ArrayList<>();
        while (records.hasNext()) {
            result.add((String) ((MsgRecord) records.next()).loadData());
        }
        return result;
    }

    @Test
    public void sequences() throws Exception {
        MsgStoreTx store = load(tmp.getRoot());
        store.createSequence("orders.in", new TextSerializer());
        store.createSequence("orders.out", new TextSerializer());
        store.createSequence("audit", new TextSerializer());
        // A second sequence named audit and a null name must both throw MsgStoreException.
        for (String name : new String[] {"audit", null}) {
            try {
                store.createSequence(name, new TextSerializer());
                fail("created " + name);
            } catch (MsgStoreException expected) {
            }
        }
        assertNull(store.getSequence("missing"));
        // findSequences matches by name prefix: orders. picks orders.in and orders.out but not
        // audit. A prefix that matches nothing gives an empty array rather than null.
        assertEquals(2, store.findSequences("orders.").length);
        assertEquals(0, store.findSequences("x").length);

        store.destroySequence("orders.out");
        String[] names = store.getSequenceNames();
        // The names are sorted first so the test does not depend on the order getSequenceNames
        // returns.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"audit", "orders.in"}, names);
        assertEquals(1, store.findSequences("orders.").length);
        try {
            store.destroySequence("orders.out");
            fail("destroyed an unknown sequence");
        } catch (MsgStoreException expected) {
        }
    }

    @Test
    public void recordsFollowCreationOrder() throws Exception {
        MsgSequence seq = load(tmp.getRoot()).createSequence("s", new TextSerializer());
        for (int i = 0; i < 3; i++) {
            seq.createMessageRecord().storeData("m" + i);
        }
        assertEquals(3, seq.getSize());
        assertEquals(Arrays.asList("m0", "m1", "m2"), data(seq.getOrderedMessages(true)));
        assertEquals(Arrays.asList("m2", "m1", "m0"), data(seq.getOrderedMessages(false)));

        // remove destroys the record last returned by next. A second remove without a new next
        // must throw IllegalStateException, as the Iterator contract requires, so only m0 is gone.
        Iterator it = seq.getOrderedMessages(true);
        it.next();
        it.remove();
        try {
            it.remove();
            fail("removed twice");
        } catch (IllegalStateException expected) {
        }
        assertEquals(Arrays.asList("m1", "m2"), data(seq.getOrderedMessages(true)));
    }

    @Test
    public void recordContents() throws Exception {
        MsgSequence seq = load(tmp.getRoot()).createSequence("s", new TextSerializer());
        MsgRecord record = seq.createMessageRecord();
        record.storeData("hello");
        assertEquals("hello", record.loadData());
        // Storing null deletes the data, after which loadData throws IOException instead of
        // returning null.
        record.storeData(null);
        try {
            record.loadData();
            fail("loaded deleted data");
        } catch (IOException expected) {
        }

        Map<String, String> attrs = new HashMap<>();
        attrs.put("priority", "high");
        record.storeAttributes(attrs);
        assertEquals(attrs, record.loadAttributes());

        // 7 is boxed to an Integer, which is Serializable and compares equal to the Integer that
        // comes back.
        record.storeMetadata(7);
        assertEquals(7, record.loadMetadata());
        record.storeMetadata(null);
        try {
            record.loadMetadata();
            fail("loaded removed metadata");
        } catch (IOException expected) {
        }

        record.destroy();
        // destroy removes the record from its sequence, so the size drops from 1 to 0.
        assertEquals(0, seq.getSize());
    }

    @Test
    public void sequenceContents() throws Exception {
        MsgSequence seq = load(tmp.getRoot()).createSequence("s", new TextSerializer());
        Map<String, String> attrs = new HashMap<>();
        attrs.put("owner", "me");
        seq.storeAttributes(attrs);
        Map loaded = seq.loadAttributes();
        assertEquals("me", loaded.get("owner"));
        // loadAttributes also returns the store's own entries, the sequence name and the
        // serializer's class name, under their property keys.
        assertEquals("s", loaded.get(MsgSequenceImpl.SEQUENCE_NAME_PROPERTY));
        assertEquals(TextSerializer.class.getName(), loaded.get(MsgSequenceImpl.SERIALIZER_PROP_NAME));

        seq.storeData(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), seq.loadData());
    }

    /**
     * The timeout turns a hang anywhere in the test, such as endless retries of the damaged
     * sequence on the last reopen, into a failure.
     */
    @Test(timeout = 10000)
    public void reopenedStoreFindsItsSequences() throws Exception {
        File repository = tmp.getRoot();
        MsgStoreTx store = load(repository);
        MsgSequence seq = store.createSequence("s", new TextSerializer());
        seq.createMessageRecord().storeData("first");
        seq.createMessageRecord().storeData("second");

        // This reopen passes Boolean.TRUE as safeLoad; the last reopen passes null and leaves the
        // setting unset.
        store = reopen(store, repository, Boolean.TRUE);
        assertArrayEquals(new String[] {"s"}, store.getSequenceNames());
        seq = store.getSequence("s");
        assertEquals(Arrays.asList("first", "second"), data(seq.getOrderedMessages(true)));
        seq.createMessageRecord().storeData("third");
        assertEquals(Arrays.asList("first", "second", "third"), data(seq.getOrderedMessages(true)));

        // safe load buffers the data, and a later store replaces it
        MsgRecord record = (MsgRecord) seq.getOrderedMessages(true).next();
        assertEquals("first", record.loadData());
        record.storeData("changed");
        assertEquals("changed", record.loadData());

        // a sequence whose properties cannot be parsed is skipped, not retried forever
        Files.writeString(new File(((MsgSequenceImpl) seq).sequenceRoot, MsgSequenceImpl.ATTRIBUTE_FILE_NAME).toPath(),
                "sequence.name=\\u00zz");
        store = reopen(store, repository, null);
        assertEquals(0, store.getSequenceNames().length);
    }
}
