package com.oracle.artifact.fingerprint;

import java.net.URI;

/**
 * Computes a fingerprint of an artifact's contents, so that artifacts with the same content can be
 * recognized.
 */
public interface ArtifactFingerprinter {

    /**
     * Computes the fingerprint.
     * 
     * @param artifactURI
     *            The URI of the artifact from which <code>contents</code> was read.
     * @param contents
     *            The contents of the artifact.
     */
    public String getFingerprint(URI artifactURI, byte[] contents) throws FingerprintException;

}
