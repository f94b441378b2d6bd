package com.intel.util;

/**
 * Thrown when the platform lacks something the code relies on, such as a character set.
 */
public class NotSupportedException extends RuntimeException {
    public NotSupportedException(String message) {
        super(message);
    }
}
