package com.oracle.artifact.fingerprint;

/**
 * Thrown when an artifact cannot be fingerprinted.
 */
public class FingerprintException extends Exception {

    /**
     * @param message
     *            what failed
     */
    public FingerprintException(String message) {
        super(message);
    }

    /**
     * @param message
     *            what failed
     * @param cause
     *            why it failed
     */
    public FingerprintException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     *            why fingerprinting failed
     */
    public FingerprintException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString, or null when the cause is
        // null.
        super(cause);
    }
}
