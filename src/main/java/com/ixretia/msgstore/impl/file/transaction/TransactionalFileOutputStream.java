/*
 * Buffers everything written to the stream in memory and writes it to the target file only when
 * the transaction runs its resources. close snapshots the buffer and records the stream in the
 * transaction's properties under its file, unlisting any earlier stream closed for that file, so
 * only the last closed stream's bytes are written. The journal stores the absolute path and the
 * bytes; readExternal marks the restored copy closed so redo can write it.
 */
package com.ixretia.msgstore.impl.file.transaction;

import com.idoox.debug.Category;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class TransactionalFileOutputStream extends OutputStream implements Resource, Externalizable {

    private static final Category log = Category.getCategory(TransactionalFileOutputStream.class.getName());
    /**
     * Holds every byte written; data is a snapshot taken from it by close or restored by
     * readExternal.
     */
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    Transaction transaction;
    File file;
    boolean closed = false;
    byte[] data;

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(file.getAbsolutePath());
        out.writeObject(content.toByteArray());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // relative paths cannot be used
        file = new File((String) in.readObject());
        data = (byte[]) in.readObject();
        // A restored copy has no transaction and no buffer to close, so it is marked closed here
        // so startOperation accepts it.
        closed = true;
    }

    public void startOperation() throws IOException {
        // A stream enlisted at construction but never closed makes startOperation throw, and the
        // commit fails.
        if (!closed) {
            throw new IOException("Transactional file must be closed before commit");
        }
        if (!file.exists()) {
            File parent = file.getParentFile();
            parent.mkdirs();
            file.createNewFile();
        }
        // FileOutputStream truncates an existing file, so the file ends up holding exactly the
        // snapshot bytes.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            final BufferedOutputStream output = new BufferedOutputStream(fos);
            output.write(data);
            output.flush();
            fos.flush();
            // The sync puts the bytes on disk before the operation counts as done.
            fos.getFD().sync();
            output.close();
        } finally {
            fos.close();
        }

    }

    /**
     * Nothing happens here.
     */
    public void finishOperation() throws IOException {

    }


    public TransactionalFileOutputStream() {
    }

    /**
     * Enlisted at construction; close later unlists any earlier stream for the same absolute file.
     */
    public TransactionalFileOutputStream(Transaction transaction, File file) {
        this.file = file.getAbsoluteFile();
        transaction.enlist(this);
        this.transaction = transaction;
    }

    public void write(int b) throws IOException {
        content.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        content.write(b, off, len);
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        super.close();
        data = content.toByteArray();
        closed = true;
        // Keep only the most recent data.
        Resource oldResource = (Resource) transaction.getProperties().get(file);
        if (oldResource != null) {
            transaction.unlist(oldResource);
        }
        transaction.getProperties().put(file, this);
    }

    public byte[] getData() {
        return data;
    }
}
