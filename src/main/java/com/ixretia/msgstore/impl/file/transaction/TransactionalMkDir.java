/*
 * Creates a directory, and any missing parents, as a transactional resource. startOperation calls
 * mkdirs and finishOperation throws if no directory is there. The journal holds the absolute path
 * as a string.
 */
package com.ixretia.msgstore.impl.file.transaction;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransactionalMkDir implements Resource, Externalizable {

    File file;

    public TransactionalMkDir() {
    }

    public TransactionalMkDir(Transaction transaction, File file) {
        this.file = file.getAbsoluteFile();
        transaction.enlist(this);
    }

    public void startOperation() throws IOException {
        // The mkdirs result is ignored, so an existing directory is not an error; finishOperation
        // checks the outcome.
        file.mkdirs();
    }


    public void finishOperation() throws IOException {
        // The directory must exist once every resource has started.
        if (!file.isDirectory()) {
            throw new IOException("Directory could not be created " + file);
        }
    }


    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(file.getAbsolutePath());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // writeExternal stores the absolute path, so the restored File does not depend on the
        // working directory.
        file = new File((String)in.readObject());
    }
}
