/*
 * Tests of the artifact transformers, each called with a URI and bytes and returning a list of
 * TransformResult. The default transformer is expected to pass given contents through, read them
 * from the URI or file when none are given, and log and throw when the file cannot be read. The
 * abstracting transformer is expected to yield one result per WSDL 1.1 portType or WSDL 2.0
 * interface, keyed by its qualified name, and the uninlining transformer to split inline schemas
 * out of the WSDL. Assertions on serialized text rely on the exact output form, such as a space
 * before "/>".
 */
package com.oracle.artifact.transformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformerTest {

    /**
     * A WSDL 1.1 document with two inline schemas, one with a targetNamespace and one without, two
     * port types, a binding on A and a service; both the abstracting and the uninlining tests use
     * it.
     */
    private static final String WSDL_11 = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
            + "<types><xsd:schema targetNamespace='urn:s1'><xsd:element name='e1'/></xsd:schema>"
            + "<xsd:schema><xsd:element name='e2'/></xsd:schema></types>"
            + "<message name='m'/><portType name='A'/><portType name='B'/>"
            + "<binding name='bind' type='A'/><service name='svc'/></definitions>";

    private static final URI WSDL_URI = URI.create("file:/service.wsdl");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Decodes the result bytes as UTF-8 so that assertions can search the serialized XML.
     */
    private static String text(TransformResult result) throws Exception {
        return new String(result.getContents(), "UTF-8");
    }

    @Test
    public void defaultTransformerPassesContentsOn() throws Exception {
        DefaultArtifactTransformer transformer = new DefaultArtifactTransformer();
        byte[] bytes = "abc".getBytes("UTF-8");
        List<TransformResult> results = transformer.transform(WSDL_URI, bytes);
        assertEquals(1, results.size());
        // assertSame: when contents are given, the very same array is expected back, not a copy.
        assertSame(bytes, results.get(0).getContents());

        File file = folder.newFile("a.txt");
        Files.write(file.toPath(), bytes);
        // With null contents the bytes are expected to be read from the URI, and the File overload
        // must give the same bytes.
        assertArrayEquals(bytes, transformer.transform(file.toURI(), null).get(0).getContents());
        assertArrayEquals(bytes, transformer.transform(file).get(0).getContents());
    }

    @Test
    public void defaultTransformerRefusesUnreadableFile() throws Exception {
        // Collects records published to the java.util.logging logger named after
        // DefaultArtifactTransformer, the logger a Category.getInstance for that class wraps.
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(DefaultArtifactTransformer.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Loggers are shared across the JVM, so the handler is removed in finally to stop it
        // collecting during later tests.
        logger.addHandler(handler);
        try {
            try {
                new DefaultArtifactTransformer().transform(new File(folder.getRoot(), "missing.txt"));
                fail("a missing file was transformed");
            } catch (TransformException expected) {
            }
            // Exactly one log record is expected, and it must name the file that could not be
            // read.
            assertEquals(1, records.size());
            assertTrue(records.get(0).getMessage().contains("missing.txt"));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void abstractingKeepsOnePortTypeEach() throws Exception {
        List<TransformResult> results = new WSDLAbstractingTransformer().transform(WSDL_URI,
                WSDL_11.getBytes("UTF-8"));
        // Two port types give two results, in document order.
        assertEquals(2, results.size());
        // The discriminator is the portType name qualified by the definitions' targetNamespace
        // "urn:t".
        assertEquals(new QName("urn:t", "A"), results.get(0).getDiscriminator());
        assertEquals(new QName("urn:t", "B"), results.get(1).getDiscriminator());
        String first = text(results.get(0));
        assertTrue(first, first.contains("<portType name=\"A\" />"));
        assertTrue(first, first.contains("<message name=\"m\" />"));
        // Messages and types, including the schema element e1, stay in each view.
        assertTrue(first, first.contains("name=\"e1\""));
        // "bind" and "svc" can appear only through the binding or service, so both must be dropped
        // along with the other port type.
        assertFalse(first, first.contains("\"B\"") || first.contains("bind") || first.contains("svc"));
        String second = text(results.get(1));
        assertTrue(second, second.contains("<portType name=\"B\" />"));
        // "\"A\"" would also match the binding's type='A', so this checks that the binding is gone
        // from the second view too.
        assertFalse(second, second.contains("\"A\""));
    }

    @Test
    public void abstractingHandlesWsdl20NoneAndMalformed() throws Exception {
        WSDLAbstractingTransformer transformer = new WSDLAbstractingTransformer();
        // WSDL 2.0 uses an interface inside a description element of its own namespace; the
        // discriminator uses that document's targetNamespace "urn:w".
        String wsdl20 = "<description xmlns='http://www.w3.org/ns/wsdl' targetNamespace='urn:w'>"
                + "<interface name='I'/><binding name='bind'/><service name='svc'/></description>";
        List<TransformResult> results = transformer.transform(WSDL_URI, wsdl20.getBytes("UTF-8"));
        assertEquals(1, results.size());
        assertEquals(new QName("urn:w", "I"), results.get(0).getDiscriminator());
        String kept = text(results.get(0));
        assertTrue(kept, kept.contains("<interface name=\"I\" />"));
        assertFalse(kept, kept.contains("bind") || kept.contains("svc"));

        // A WSDL with no portType must give an empty list rather than an error.
        String none = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><message name='m'/></definitions>";
        assertTrue(transformer.transform(WSDL_URI, none.getBytes("UTF-8")).isEmpty());
        try {
            // An unclosed root is malformed and must raise TransformException.
            transformer.transform(WSDL_URI, "<definitions>".getBytes("UTF-8"));
            fail("malformed XML was transformed");
        } catch (TransformException expected) {
        }
    }

    @Test
    public void uninliningReplacesSchemasWithImports() throws Exception {
        List<TransformResult> results = new WSDLUninliningTransformer().transform(WSDL_URI,
                WSDL_11.getBytes("UTF-8"));
        // Three results: the rewritten WSDL first, then one per inline schema, in document order.
        assertEquals(3, results.size());
        String wsdl = text(results.get(0));
        assertFalse(wsdl, wsdl.contains("xsd:schema"));
        // The exact string puts a single XML Schema import for "urn:s1" straight before message,
        // so the schema without a targetNamespace leaves no import in types.
        assertTrue(wsdl, wsdl.contains("<types><import xmlns=\"http://www.w3.org/2001/XMLSchema\""
                + " namespace=\"urn:s1\" /></types><message"));
        assertTrue(text(results.get(1)), text(results.get(1)).contains("targetNamespace=\"urn:s1\""));
        // The schema without a namespace still comes out as its own result, holding e2.
        assertTrue(text(results.get(2)), text(results.get(2)).contains("name=\"e2\""));
    }
}
