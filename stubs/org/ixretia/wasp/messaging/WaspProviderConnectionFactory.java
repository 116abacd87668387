/*
 * Stand-in for the server's JAXM provider, found by ProviderConnectionFactory.newInstance()
 * through META-INF/services.
 */
package org.ixretia.wasp.messaging;

import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderConnectionFactory;

public class WaspProviderConnectionFactory extends ProviderConnectionFactory {

    public ProviderConnection createConnection() {
        return new WaspProviderConnection();
    }
}
