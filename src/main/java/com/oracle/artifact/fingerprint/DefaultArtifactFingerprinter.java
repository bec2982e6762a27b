package com.oracle.artifact.fingerprint;

import com.renrevik.util.md5sum.MD5;

import java.net.URI;

/**
 * Fingerprints an artifact by the MD5 digest of its contents, as lowercase hex.
 */
public class DefaultArtifactFingerprinter implements ArtifactFingerprinter {

    /**
     * @see com.oracle.artifact.fingerprint.ArtifactFingerprinter#getFingerprint(java.net.URI,
     *      byte[])
     */
    public String getFingerprint(URI artifactURI, byte[] contents) throws FingerprintException {
        MD5 md5 = new MD5();
        // Null contents throws NullPointerException here. The URI is ignored, so equal bytes from
        // any location fingerprint alike.
        md5.update(contents, contents.length);
        byte[] digest = new byte[16];
        // 16 bytes is the MD5 digest length; dumpBytes turns it into 32 hex characters.
        md5.md5final(digest);
        return MD5.dumpBytes(digest);
    }

}
