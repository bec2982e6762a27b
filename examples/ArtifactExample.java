import com.oracle.artifact.fingerprint.XSDFingerprinter;
import com.oracle.artifact.transformer.TransformResult;
import com.oracle.artifact.transformer.WSDLAbstractingTransformer;

import java.io.File;
import java.nio.file.Files;

/**
 * Prints the fingerprint of a schema, then the discriminator of each per-interface view of a WSDL.
 */
public class ArtifactExample {

    /**
     * @param args
     *            the schema file, then the WSDL file
     */
    public static void main(String[] args) throws Exception {
        // Both arguments are required. With fewer than two, ArrayIndexOutOfBoundsException is
        // thrown, and for args[1] only after the fingerprint has already printed.
        File schema = new File(args[0]);
        byte[] contents = Files.readAllBytes(schema.toPath());
        System.out.println(new XSDFingerprinter().getFingerprint(schema.toURI(), contents));
        // One discriminator is printed per result, in list order.
        for (TransformResult result : new WSDLAbstractingTransformer().transform(new File(args[1]))) {
            System.out.println(result.getDiscriminator());
        }
    }
}
