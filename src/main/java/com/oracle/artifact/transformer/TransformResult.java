package com.oracle.artifact.transformer;

import javax.xml.namespace.QName;

/**
 * The result of a transformation. Consists of the tramsform result, plus an optional
 * discriminator. The discriminator helps in situations where the previous step of the
 * tranformation may have produced several results e.g., transformation gets applied to multiple
 * part of a WSDL. The discriminator is optional, if it's not needed, pass in "null".
 */
public class TransformResult {

    private byte[] contents;

    private QName discriminator;

    /**
     * Both arguments are stored as given. The array is not copied, so changes made through either
     * reference show in the result. discriminator may be null.
     */
    public TransformResult(byte[] contents, QName discriminator) {
        this.contents = contents;
        this.discriminator = discriminator;
    }

    /**
     * Gets the transform contents.
     */
    public byte[] getContents() {
        return contents;
    }

    /**
     * Sets the transform contents.
     * 
     * @param contents
     *            contents
     */
    public void setContents(byte[] contents) {
        this.contents = contents;
    }

    /**
     * Gets the transform discriminator.
     */
    public QName getDiscriminator() {
        return discriminator;
    }

    /**
     * Sets the transform discriminator.
     * 
     * @param discriminator
     *            discriminator
     */
    public void setDiscriminator(QName discriminator) {
        this.discriminator = discriminator;
    }

}
