/*
 * Tests of the fingerprinters: each test writes XML files into a temporary folder, fingerprints a
 * root file from its URI and bytes, and compares fingerprints before and after edits. The XSD and
 * XSLT tests expect an edit in an included or imported file to change the root's fingerprint, and
 * the XSD test also expects a root with includes and imports to match a hand-flattened schema.
 * Files are rewritten in place between fingerprints, so the order of writes and assertions within
 * each test matters.
 */
package com.oracle.artifact.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprinterTest {

    private static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    private static final String XSL = "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates parent folders first so that paths such as "main/a.xsd" or "sub/i.xsl" can be
     * written; writing the same path again overwrites it, which is how the tests edit an included
     * document.
     */
    private File write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Passes the file's own URI so that relative schemaLocation and href values resolve against
     * the file's folder.
     */
    private static String fingerprint(ArtifactFingerprinter fingerprinter, File file)
            throws Exception {
        return fingerprinter.getFingerprint(file.toURI(), Files.readAllBytes(file.toPath()));
    }

    /**
     * Expects a FingerprintException whose message names the artifact URI.
     */
    private static void assertRejected(byte[] contents) {
        URI uri = URI.create("file:/bad.xml");
        try {
            new XMLFingerprinter().getFingerprint(uri, contents);
            fail("no FingerprintException");
        } catch (FingerprintException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(uri.toString()));
        }
    }

    @Test
    public void xmlFingerprintIsMd5HexOfWellFormedXml() throws Exception {
        File file = write("a.xml", "<a><b/></a>");
        // 32 lowercase hex digits is the length of a 16-byte MD5 digest.
        assertTrue(fingerprint(new XMLFingerprinter(), file).matches("[0-9a-f]{32}"));
        // b is never closed, so this is not well formed; null contents must be rejected the same
        // way.
        assertRejected("<a><b></a>".getBytes("UTF-8"));
        assertRejected(null);
    }

    @Test
    public void xsdIncludesAndImportsAreInlined() throws Exception {
        // b.xsd sits in the same folder and x.xsd in a sibling folder reached through "../", so
        // both kinds of relative resolution are exercised.
        File root = write("main/a.xsd", "<xs:schema " + XS + "><xs:include schemaLocation='b.xsd'/>"
                + "<xs:import namespace='urn:x' schemaLocation='../other/x.xsd'/>"
                + "<xs:element name='a'/></xs:schema>");
        write("main/b.xsd", "<xs:schema " + XS + "><xs:element name='b'/></xs:schema>");
        write("other/x.xsd", "<xs:schema " + XS + " targetNamespace='urn:x'><xs:element name='x'/></xs:schema>");
        // The expected inlined form: the included element joins the root schema directly, while
        // the imported schema stays nested as an xs:schema with its own targetNamespace.
        File flat = write("flat.xsd", "<xs:schema " + XS + "><xs:element name='a'/><xs:element name='b'/>"
                + "<xs:schema targetNamespace='urn:x'><xs:element name='x'/></xs:schema></xs:schema>");
        XMLFingerprinter fingerprinter = new XMLFingerprinter();
        String before = fingerprint(fingerprinter, root);
        assertEquals(fingerprint(fingerprinter, flat), before);

        // b.xsd now includes a.xsd back, forming a cycle; fingerprinting must still finish and
        // differ, since b's element changed.
        write("main/b.xsd", "<xs:schema " + XS + "><xs:include schemaLocation='a.xsd'/>"
                + "<xs:element name='b2'/></xs:schema>");
        String includeEdited = fingerprint(fingerprinter, root);
        assertNotEquals(before, includeEdited);

        // Only the imported file changes here, so the difference comes from the import alone.
        write("other/x.xsd", "<xs:schema " + XS + " targetNamespace='urn:x'><xs:element name='x2'/></xs:schema>");
        assertNotEquals(includeEdited, fingerprint(fingerprinter, root));
    }

    @Test
    public void xsltIncludesAndImportsAreInlined() throws Exception {
        File root = write("a.xsl", "<xsl:stylesheet " + XSL + " version='1.0'>"
                + "<xsl:import href='sub/i.xsl'/><xsl:include href='n.xsl'/></xsl:stylesheet>");
        write("sub/i.xsl", "<xsl:stylesheet " + XSL + " version='1.0'><xsl:template name='i'/></xsl:stylesheet>");
        write("n.xsl", "<xsl:stylesheet " + XSL + " version='1.0'><xsl:template name='n'/></xsl:stylesheet>");
        XMLFingerprinter fingerprinter = new XMLFingerprinter();
        String before = fingerprint(fingerprinter, root);

        write("sub/i.xsl", "<xsl:stylesheet " + XSL + " version='1.0'><xsl:template name='i2'/></xsl:stylesheet>");
        String importEdited = fingerprint(fingerprinter, root);
        assertNotEquals(before, importEdited);

        write("n.xsl", "<xsl:stylesheet " + XSL + " version='1.0'><xsl:template name='n2'/></xsl:stylesheet>");
        assertNotEquals(importEdited, fingerprint(fingerprinter, root));
    }

    @Test
    public void xsdFingerprintIgnoresDocumentation() throws Exception {
        // The first %s of the root text is the documentation, the second the element name; the
        // included text has only the documentation.
        String doc = "<xs:annotation><xs:documentation>%s</xs:documentation></xs:annotation>";
        String rootText = "<xs:schema " + XS + ">" + doc + "<xs:include schemaLocation='b.xsd'/>"
                + "<xs:element name='%s'/></xs:schema>";
        String includedText = "<xs:schema " + XS + ">" + doc + "<xs:element name='b'/></xs:schema>";
        File root = write("a.xsd", String.format(rootText, "one", "a"));
        write("b.xsd", String.format(includedText, "one"));
        XSDFingerprinter fingerprinter = new XSDFingerprinter();
        String before = fingerprint(fingerprinter, root);

        write("a.xsd", String.format(rootText, "two", "a"));
        write("b.xsd", String.format(includedText, "two"));
        // Changing only documentation, in both the root and the included file, must leave the XSD
        // fingerprint as it was.
        assertEquals(before, fingerprint(fingerprinter, root));

        // Renaming the root element is a real change and must alter it.
        write("a.xsd", String.format(rootText, "two", "a2"));
        assertNotEquals(before, fingerprint(fingerprinter, root));
    }
}
