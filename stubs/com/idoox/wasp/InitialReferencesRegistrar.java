/*
 * Stand-in for the server's registry of initial references: the objects its modules register and
 * its clients look up by name.
 */
package com.idoox.wasp;

import java.util.HashMap;
import java.util.Map;

public class InitialReferencesRegistrar {

    private static final Map references = new HashMap();

    public static synchronized void addInitialReference(String name, Object reference) {
        references.put(name, reference);
    }

    /**
     * @return the reference registered under the name, or null if there is none
     */
    public static synchronized Object getInitialReference(String name) {
        return references.get(name);
    }
}
