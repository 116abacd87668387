/*
 * Stand-in for the server's unchecked exception that wraps another.
 */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }

    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
