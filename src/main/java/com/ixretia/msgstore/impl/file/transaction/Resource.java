package com.ixretia.msgstore.impl.file.transaction;

import java.io.Externalizable;
import java.io.IOException;

/**
 * Isolated and executable operation supporting transactional execution.
 *
 * All classes implementing this interface must provide default (no-arg)
 * constructor and must implement
 * {@link Externalizable}
 */
public interface Resource extends Externalizable {

    /**
     * Starts the operation of the resource.
     */
    public void startOperation() throws IOException;

    /**
     * Finishes the operation.
     */
    public void finishOperation() throws IOException;
}
