/*
 * Stand-in for the server's context of shared instances. It holds one: the shared timer, a daemon
 * so that it never keeps a program running.
 */
package org.idoox.wasp;

import java.util.Timer;

public class Context {

    private static Timer timer;

    /**
     * @return the shared instance of the name, or null if the context has none
     */
    public static synchronized Object getInstance(String name) {
        if (!"java.util.Timer".equals(name)) {
            return null;
        }
        if (timer == null) {
            timer = new Timer(true);
        }
        return timer;
    }
}
