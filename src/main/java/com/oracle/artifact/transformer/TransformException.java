package com.oracle.artifact.transformer;

/**
 * Thrown when an artifact cannot be transformed.
 */
public class TransformException extends Exception {

    /**
     * @param message
     *            what failed
     * @param cause
     *            why it failed
     */
    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     *            why the transformation failed
     */
    public TransformException(Throwable cause) {
        // The message becomes the cause's toString, or null for a null cause.
        super(cause);
    }
}
