/*
 * Stand-in for the server's configurator.
 */
package org.idoox.config;

public class Configurator {

    /**
     * @return a new, empty configuration held in memory
     */
    public static Configurable newRuntimeConfigurable() {
        return new Configurable();
    }
}
