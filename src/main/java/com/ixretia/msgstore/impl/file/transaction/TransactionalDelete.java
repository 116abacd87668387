/*
 * Deletes one file as a transactional resource. startOperation attempts the delete and
 * finishOperation throws if the file still exists; only the File object is serialized into the
 * journal.
 */
package com.ixretia.msgstore.impl.file.transaction;

import com.idoox.debug.Category;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransactionalDelete implements Resource, Externalizable {

    private static Category log = Category.getCategory("com.ixretia.msgstore.impl.file.transaction.TransactionalDelete");
    File file;

    public TransactionalDelete() {
    }

    public TransactionalDelete(Transaction transaction, File file) {
        // An absolute path makes a replay during startup recovery independent of the working
        // directory.
        this.file = file.getAbsoluteFile();
        transaction.enlist(this);
    }

    public void startOperation() throws IOException {
        // The delete result is ignored; finishOperation runs only after every resource has
        // started, and does the check.
        file.delete();
    }


    public void finishOperation() throws IOException {
        if (file.exists()) {
            throw new RuntimeException("File could not be deleted " + file);
        }
        file = null;
    }


    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(file);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        file = (File) in.readObject();
    }
}
