/*
 * Stand-in for the server's logging categories: hands each message on to java.util.logging.
 */
package com.idoox.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category {

    private final Logger logger;

    private Category(Logger logger) {
        this.logger = logger;
    }

    public static Category getCategory(String name) {
        return new Category(Logger.getLogger(name));
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }
}
