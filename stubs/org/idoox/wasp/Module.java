/*
 * Stand-in for the server's module contract: the server loads a module with its configuration,
 * then inits it, and destroys it when it stops.
 */
package org.idoox.wasp;

import org.idoox.config.Configurable;

public interface Module {

    public void load(Configurable config) throws WaspInternalException;

    public void init() throws WaspInternalException;

    public void destroy();
}
