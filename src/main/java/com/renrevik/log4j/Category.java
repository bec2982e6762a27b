package com.renrevik.log4j;

import java.util.logging.Logger;

/**
 * A named logger, writing through java.util.logging.
 */
public class Category {

    private final Logger logger;

    /**
     * Wraps the java.util.logging logger of the same name.
     */
    private Category(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns the category named after a class.
     */
    public static Category getInstance(Class clazz) {
        // A new wrapper is made per call. java.util.logging hands back the same Logger for a name
        // while it is referenced, so handlers added there apply.
        return new Category(Logger.getLogger(clazz.getName()));
    }

    /**
     * Logs a warning.
     */
    public void warn(Object message) {
        // A null message is logged as "null" instead of throwing.
        logger.warning(String.valueOf(message));
    }
}
