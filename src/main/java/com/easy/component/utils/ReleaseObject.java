package com.easy.component.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the statements and result sets of a finally block.
 */
public class ReleaseObject {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseObject.class);

    /**
     * Null is skipped, and a failure to close is logged rather than thrown.
     */
    public static void release(AutoCloseable object) {
        if (object == null) {
            return;
        }
        try {
            object.close();
        } catch (Exception e) {
            logger.warn("release {} failed: {}", object.getClass().getName(), e.getMessage());
        }
    }
}
