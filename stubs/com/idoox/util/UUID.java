/*
 * Stand-in for the server's UUID utility.
 */
package com.idoox.util;

public class UUID {

    /**
     * @return a fresh unique string
     */
    public static String uuidgen() {
        return java.util.UUID.randomUUID().toString();
    }
}
