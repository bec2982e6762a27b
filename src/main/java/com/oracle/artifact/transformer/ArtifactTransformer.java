package com.oracle.artifact.transformer;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * An ArtifactTransformer is an iterface for yielding metadata views of an artifact for indexing or
 * browsing purposes. Typical example: distinguishing XML file based on their root element.
 */
public interface ArtifactTransformer {

    /**
     * Performs the tranformation.
     * 
     * @param artifactURI
     *            The URI of the artifact to transform.
     * @param artifactContents
     *            The contents of the artifact to transform. If null, the artifact contents will be
     *            pulled directly from the URI.
     */
    public List<TransformResult> transform(URI artifactURI, byte[] artifactContents)
            throws TransformException;

    /**
     * Performs the tranformation.
     * 
     * @param artifactFile
     *            The artifact to transform.
     */
    public List<TransformResult> transform(File artifactFile) throws TransformException;

}
