/*
 * Tests of FlashTrax, which canonicalizes XML and hashes it, through its command line and its
 * static hash, canonicalize and compare methods. Output from main and compareStreams is captured
 * by swapping System.out for a buffer. The tests check which differences the hash ignores
 * (attribute order and quoting, whitespace inside tags, line ends, and optionally namespace
 * prefixes and comments), which it keeps, that external entities are not read, and that hashing a
 * file does not leave it open.
 */
package com.renrevik.util.flashtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlashTraxTest {

	/**
	 * CRLF line ends, an XML declaration, attributes out of order, a comment and extra spaces in a
	 * tag, so that the expected written file shows each of these canonicalized.
	 */
	private static final String DOC = "<?xml version=\"1.0\"?>\r\n<root b=\"2\" a=\"1\">\r\n"
			+ "  <!-- note -->\r\n  <child   x=\"y\"/>\r\n</root>\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String printed(String... pArgs) {
		// A Runnable can throw no checked exception, so main compiles here only because it
		// declares none.
		return printed(() -> FlashTrax.main(pArgs));
	}

	private static String printed(Runnable pRun) {
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		// Autoflush puts everything printed into the buffer; the finally restores System.out even
		// when the run throws, so later tests print normally.
		System.setOut(new PrintStream(lBuffer, true));
		try {
			pRun.run();
		} finally {
			System.setOut(lOut);
		}
		return lBuffer.toString();
	}

	private static String read(InputStream pStream) {
		// The "\A" delimiter matches only the start of input, so Scanner returns the whole stream
		// as one token.
		return new Scanner(pStream, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void commandLineFormsPrintWriteAndCompare() throws Exception {
		File lIn = folder.newFile("a.xml");
		Files.write(lIn.toPath(), DOC.getBytes("UTF-8"));
		File lOut = new File(folder.getRoot(), "out.xml");
		String lHash = FlashTrax.getHashFromFile(lIn);

		// One argument prints the canonical form and then the hash, which is expected last.
		String lPrinted = printed(lIn.getPath());
		assertTrue(lPrinted, lPrinted.contains("<child x=\"y\"></child>"));
		assertTrue(lPrinted, lPrinted.trim().endsWith(lHash));

		// Two arguments write the canonical form to the second path: the declaration is dropped,
		// attributes sorted, tag spaces collapsed, the empty child expanded, line ends made LF and
		// the comment kept.
		printed(lIn.getPath(), lOut.getPath());
		assertEquals("<root a=\"1\" b=\"2\">\n  <!-- note -->\n  <child x=\"y\"></child>\n</root>\n",
				new String(Files.readAllBytes(lOut.toPath()), "UTF-8"));

		// A third argument "compare" is expected to report the input and written files as equal.
		assertTrue(printed(lIn.getPath(), lOut.getPath(), "compare").contains("They are equal."));
	}

	@Test
	public void xmlHashesIgnoreSyntaxButNotContent() throws Exception {
		// Quote style, attribute order, whitespace inside tags and self-closed versus open-close
		// elements all hash alike.
		assertEquals(FlashTrax.getHashFromString("<a x='1' y='2'><b/></a>"),
				FlashTrax.getHashFromString("<a  y=\"2\"\n x=\"1\" ><b></b ></a>"));
		assertNotEquals(FlashTrax.getHashFromString("<a><b/></a>"),
				FlashTrax.getHashFromString("<a><c/></a>"));
	}

	@Test
	public void prefixesHashAlikeOnlyWhenNamespacesAreNormalized() throws Exception {
		String lP = "<p:a xmlns:p=\"urn:x\" p:v=\"1\"><p:b/></p:a>";
		String lQ = "<q:a xmlns:q=\"urn:x\" q:v=\"1\"><q:b/></q:a>";
		// The first flag normalizes namespaces, so p and q bound to the same URI hash alike; the
		// default overload keeps prefixes, so they differ.
		assertEquals(FlashTrax.getHashFromString(lP, true, false, FlashTrax.DEFAULT_ENCODING),
				FlashTrax.getHashFromString(lQ, true, false, FlashTrax.DEFAULT_ENCODING));
		assertNotEquals(FlashTrax.getHashFromString(lP), FlashTrax.getHashFromString(lQ));
	}

	@Test
	public void commentsCountOnlyWhenNotStripped() throws Exception {
		String lWith = "<a><!-- c --><b/></a>";
		String lWithout = "<a><b/></a>";
		assertNotEquals(FlashTrax.getHashFromString(lWith), FlashTrax.getHashFromString(lWithout));
		// The second flag strips comments, making the two documents hash alike.
		assertEquals(FlashTrax.getHashFromString(lWith, false, true, FlashTrax.DEFAULT_ENCODING),
				FlashTrax.getHashFromString(lWithout, false, true, FlashTrax.DEFAULT_ENCODING));
	}

	@Test
	public void externalEntitiesAreNotRead() throws Exception {
		File lSecret = folder.newFile("secret.txt");
		Files.write(lSecret.toPath(), "secret".getBytes("UTF-8"));
		// The DOCTYPE declares an external entity on a temporary file; the canonical form is an
		// empty a and hashes as "<a/>", so the file's text never enters.
		String lDoc = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + lSecret.toURI() + "\">]><a>&e;</a>";
		assertEquals("<a></a>", read(FlashTrax.canonicalizeXML(lDoc)));
		assertEquals(FlashTrax.getHashFromString("<a/>"), FlashTrax.getHashFromString(lDoc));
	}

	@Test
	public void nonAsciiTextKeepsItsCharacters() throws Exception {
		assertNotEquals(FlashTrax.getHashFromString("\u0141"), FlashTrax.getHashFromString("A"));
		// With namespaces normalized the prefix becomes "md5" followed by the MD5 of the namespace
		// URI bytes, while é and Ł stay as they are.
		assertTrue(read(FlashTrax.canonicalizeXML("<p:a xmlns:p='urn:x'>caf\u00e9 \u0141</p:a>", true, false))
				.endsWith(">caf\u00e9 \u0141</md5" + FlashTrax.generateMD5(new ByteArrayInputStream("urn:x".getBytes())) + ":a>"));
	}

	@Test
	public void hashingAFileClosesIt() throws Exception {
		// Linux lists the process's open descriptors under /proc/self/fd; elsewhere Assume skips
		// the test.
		File lFds = new File("/proc/self/fd");
		Assume.assumeTrue(lFds.isDirectory());
		File lIn = folder.newFile("a.txt");
		Files.write(lIn.toPath(), "text\n".getBytes("UTF-8"));
		// A first hash puts any descriptors opened once on first use into the baseline count.
		FlashTrax.getHashFromFile(lIn);
		int lOpen = lFds.list().length;
		FlashTrax.getHashFromFile(lIn);
		// The second hash must not leave more descriptors open than before it.
		assertTrue(lFds.list().length <= lOpen);
	}

	@Test
	public void textLineEndsHashAlike() {
		// LF, CRLF and lone CR versions must hash alike, as NormalizedInputStream reads them,
		// while changing a character must not.
		String lHash = FlashTrax.getHashFromString("one\ntwo\n");
		assertEquals(lHash, FlashTrax.getHashFromString("one\r\ntwo\r\n"));
		assertEquals(lHash, FlashTrax.getHashFromString("one\rtwo\r"));
		assertNotEquals(lHash, FlashTrax.getHashFromString("one two\n"));
	}

	@Test
	public void dataArrayHashDependsOnBase64() throws Exception {
		// (byte) 0xff stores -1, so the data includes a byte outside the signed positive range.
		byte[] lData = { 1, 2, 3, (byte) 0xff };
		// With false the hash is a fixed value; the one-argument overload must give another, so
		// the two paths hash different bytes.
		assertEquals("d8a9d5efb338424d6c396f596e94f767", FlashTrax.getHashFromDataArray(lData, false));
		assertNotEquals(FlashTrax.getHashFromDataArray(lData, false),
				FlashTrax.getHashFromDataArray(lData));
	}

	@Test
	public void fileUrlAndStringGiveOneHash() throws Exception {
		File lIn = folder.newFile("a.xml");
		Files.write(lIn.toPath(), DOC.getBytes("UTF-8"));
		String lHash = FlashTrax.getHashFromFile(lIn);
		// 32 hex characters, the size of an MD5 digest.
		assertEquals(32, lHash.length());
		// The URL and string forms of the same document must give the file's hash.
		assertEquals(lHash, FlashTrax.getHashFromUrl(lIn.toURI().toURL()));
		assertEquals(lHash, FlashTrax.getHashFromString(DOC));
	}

	@Test
	public void canonicalizeXmlAppliesOptions() throws Exception {
		String lDoc = "<p:a xmlns:p=\"urn:x\" z='1' b='2'><!--c--><p:b/></p:a>";
		// By default prefixes and comments are kept, attributes sorted and empty elements
		// expanded.
		assertEquals("<p:a xmlns:p=\"urn:x\" b=\"2\" z=\"1\"><!--c--><p:b></p:b></p:a>",
				read(FlashTrax.canonicalizeXML(lDoc)));
		String lMd5 = "md5" + FlashTrax.generateMD5(new ByteArrayInputStream("urn:x".getBytes()));
		// With both flags the prefix is replaced and the comment removed; the two spaces after
		// ":a" are where the xmlns attribute stood.
		assertEquals("<" + lMd5 + ":a  b=\"2\" z=\"1\"><" + lMd5 + ":b></" + lMd5 + ":b></" + lMd5 + ":a>",
				read(FlashTrax.canonicalizeXML(lDoc, true, true)));
	}

	@Test
	public void compareStreamsStopsAtFirstDifference() {
		// Printing stops at the first differing byte: "abc" is echoed, then STOP, then the codes
		// 99 for 'c' and 100 for 'd', and nothing of "xyz".
		String lPrinted = printed(() -> FlashTrax.compareStreams(
				new ByteArrayInputStream("abcxyz".getBytes()), new ByteArrayInputStream("abdxyz".getBytes())));
		assertTrue(lPrinted, lPrinted.startsWith("abcSTOP"));
		assertTrue(lPrinted, lPrinted.contains("99 [c] - 100 [d]"));
		assertFalse(lPrinted, lPrinted.contains("xyz"));
	}
}
