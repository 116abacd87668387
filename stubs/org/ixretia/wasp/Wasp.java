/*
 * Stand-in for the server's entry point: where the server is installed.
 */
package org.ixretia.wasp;

public class Wasp {

    /**
     * @return the installation directory from the system property "wasp.location", or the working
     *         directory when it is unset
     */
    public static String getWaspLocation() {
        return System.getProperty("wasp.location", System.getProperty("user.dir"));
    }
}
