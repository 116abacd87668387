package com.ixretia.msgstore.impl.file.transaction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map over another map, whose put and remove reach the wrapped map only when the transaction
 * commits. Reads see the wrapped map as it is.
 *
 * The journal keeps none of its changes: replayed after a restart it has no map and does
 * nothing, since the store rebuilds its maps from the files.
 */
public class TransactionalMap extends AbstractMap implements Resource, Externalizable {

    private Map map;
    /**
     * The pending changes in call order: a key and its value for put, a key alone for remove.
     */
    private List changes = new ArrayList();

    public TransactionalMap() {
    }

    public TransactionalMap(Transaction transaction, Map map) {
        this.map = map;
        transaction.enlist(this);
    }

    public Object put(Object key, Object value) {
        changes.add(new Object[] {key, value});
        return map.get(key);
    }

    public Object remove(Object key) {
        changes.add(new Object[] {key});
        return map.get(key);
    }

    public Set entrySet() {
        return map.entrySet();
    }

    public void startOperation() throws IOException {
        if (map == null) {
            return;
        }
        // The wrapped maps are guarded by their own monitor.
        synchronized (map) {
            for (int i = 0; i < changes.size(); i++) {
                Object[] change = (Object[]) changes.get(i);
                if (change.length == 2) {
                    map.put(change[0], change[1]);
                } else {
                    map.remove(change[0]);
                }
            }
        }
    }

    public void finishOperation() throws IOException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }
}
