/*
 * Supplies the loading step that transformers share: both transform overloads end at doTransform
 * with the artifact bytes in hand, reading them from the file or the URI when needed. The default
 * doTransform returns the bytes unchanged as a single result with no discriminator, and subclasses
 * override only that method.
 */
package com.oracle.artifact.transformer;

import com.renrevik.log4j.Category;
import com.renrevik.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * No-op implementation. Returns a result whose contents are the same as the input byte array.
 */
public class DefaultArtifactTransformer implements ArtifactTransformer {

    private static final Category log = Category.getInstance(DefaultArtifactTransformer.class);

    /**
     * Performs the tranformation.
     */
    public List<TransformResult> transform(URI artifactURI, byte[] artifactContents)
            throws TransformException {
        try {
            if (artifactContents == null) {
                // A URI that is not absolute makes toURL throw IllegalArgumentException, which is
                // not caught here; a MalformedURLException is an IOException and becomes a
                // TransformException below.
                URL url = artifactURI.toURL();
                artifactContents = FileUtils.readURLAsBinary(url);
            }

            return doTransform(artifactURI, artifactContents);
        } catch (IOException e) {
            throw new TransformException("Unable to create fingerprint", e);
        }
    }

    /**
     * Performs the actual transformation. By default, just wraps the input byte array in a
     * TransformResult
     */
    protected List<TransformResult> doTransform(URI artifactURI, byte[] artifactContents)
            throws TransformException {
        // The result holds the same array that was passed in, not a copy.
        TransformResult result = new TransformResult(artifactContents, null);
        return Collections.singletonList(result);
    }

    /**
     * Performs the tranformation.
     */
    public List<TransformResult> transform(File artifactFile) throws TransformException {
        URI fileURI = artifactFile.toURI();
        byte[] contents;
        try {
            contents = FileUtils.readFileAsBinary(artifactFile);
        } catch (IOException e) {
            log.warn("unable to read artifact file: " + artifactFile);
            throw new TransformException("unable to read artifact file: " + artifactFile, e);
        }
        // The file URI travels with the already-read bytes, so the URI branch of transform does
        // not read the file again when contents are non-null.
        return transform(fileURI, contents);
    }

}
