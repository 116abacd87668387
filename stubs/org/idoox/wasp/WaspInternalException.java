/*
 * Stand-in for the server's exception for a module that cannot be loaded or inited.
 */
package org.idoox.wasp;

public class WaspInternalException extends Exception {

    public WaspInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
