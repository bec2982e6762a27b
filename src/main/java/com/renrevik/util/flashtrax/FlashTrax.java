/*
 * Computes MD5 digests of strings, byte arrays, files and URLs so that inputs differing only in
 * XML layout, namespace prefixes or comments can give the same hash. Each getHashFrom method reads
 * its source several times. isXml parses one copy. If that succeeds, canonicalizeXML reparses the
 * source, and the canonical bytes go through NormalizedInputStream into generateMD5. Otherwise
 * isBinary scans another copy, and the last copy is hashed raw or normalized. canonicalizeXML
 * walks the DOM with visit, which keeps a PrefixMap stack of namespace aliases: each element
 * pushes its aliases on entry and pops them after its children.
 */
package com.renrevik.util.flashtrax;

import com.renrevik.util.md5sum.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static and no state is kept between calls; the only shared mutable state is the
 * PrefixMap that canonicalizeXML passes down through visit.
 */
@Deprecated
public class FlashTrax {

	/**
	 * Sentinel encoding name: getHashFromString treats it, or null, as a request for UTF-8 instead
	 * of passing it to String.getBytes.
	 */
	public static String DEFAULT_ENCODING = "default";
	/**
	 * XML Schema namespace; visit prefixes unqualified type values on schema elements with an
	 * alias derived from the lowercased form of this URI.
	 */
	public static String XSD_NS_URI = "http://www.w3.org/2001/XMLSchema";

	/**
	 * ################### 
	 * Public FlashTrax calls for string management. 
	 * ###################
	 */

	/**
	 * @param pStringToHash
	 * @return the MD5 hash of the String pStringToHash
	 */
	public static String getHashFromString(String pStringToHash) {
		try {
			// Uses UTF-8 with no namespace normalization and no comment stripping; the overload's
			// only checked exception is mapped to a null result.
			return getHashFromString(pStringToHash, false, false, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

	/**
	 * @param pDataArray
	 * @return the MD5 hash of the pDataArray
	 */
	public static String getHashFromDataArray(byte[] pDataArray) {
		// Base64 encoding is on by default, so the digest is of the encoded text, not of the raw
		// bytes; pass false to hash the bytes as given.
		return getHashFromDataArray(pDataArray, true);
	}

	/**
	 * @param pDataArray
	 * @param pBase64Encode
	 * @return the MD5 hash of the pDataArray
	 */
	public static String getHashFromDataArray(byte[] pDataArray,
			boolean pBase64Encode) {
		if (pBase64Encode) {
			// The hash is taken over the encoded bytes, so the same array gives different digests
			// depending on this flag.
			pDataArray = Base64.encode(pDataArray);
		}
		return generateMD5(new ByteArrayInputStream(pDataArray));
	}

	/**
	 * Hashes a string, choosing among canonical XML, raw bytes and normalized text by probing the
	 * content; returns null if any step in the hashing block throws, since every exception there
	 * is caught.
	 */
	public static String getHashFromString(String pStringToHash,
			boolean pNormalizeNamespaces, boolean pStripComments, String pEncoding)
			throws UnsupportedEncodingException {
		InputStream in = null;
		String lHash = null;
		/* streams to make different copies */
		InputStream in2 = null;
		InputStream in3 = null;
		// Three identical byte streams are built because isXml and isBinary each consume their
		// stream and cannot share it with the hashing step.
		if (pEncoding != null && !pEncoding.equals(DEFAULT_ENCODING)) {
			in = new ByteArrayInputStream(pStringToHash.getBytes(pEncoding));
			in2 = new ByteArrayInputStream(pStringToHash.getBytes(pEncoding));
			in3 = new ByteArrayInputStream(pStringToHash.getBytes(pEncoding));
		} else {
			in = new ByteArrayInputStream(pStringToHash.getBytes("UTF-8"));
			in2 = new ByteArrayInputStream(pStringToHash.getBytes("UTF-8"));
			in3 = new ByteArrayInputStream(pStringToHash.getBytes("UTF-8"));
		}

		try {
			// The XML branch canonicalizes from the String itself, and canonicalizeXML always
			// encodes it as UTF-8, so pEncoding affects only the XML probe and the non-XML paths.
			if (isXml(in3)) {
				lHash = generateMD5(new NormalizedInputStream(
						canonicalizeXML(pStringToHash, pNormalizeNamespaces, pStripComments)));
			} else {
				// A stream holding any byte of 0x80 or above is hashed byte for byte, other text
				// through NormalizedInputStream; for example UTF-8 "café" contains 0xC3 and takes
				// the raw path.
				if (isBinary(in)) {
					lHash = generateMD5(in2);
				} else {
					lHash = generateMD5(new NormalizedInputStream(in2));
				}

			}
		} catch (Exception e) {
			/* swallow this exception... let the code continue */
		}
		return lHash;
	}

	public static String getHashFromFile(String pFilename)
			throws FileNotFoundException {
		return getHashFromFile(pFilename, false, false);
	}

	public static String getHashFromFile(String pFilename,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws FileNotFoundException {
		return getHashFromFile(new File(pFilename), pNormalizeNamespaces, pStripComments);
	}

	public static String getHashFromFile(File pFile) throws FileNotFoundException {
		return getHashFromFile(pFile, false, false);
	}

	/**
	 * 
	 * Given a file object, find the MD5 hash of that file
	 * 
	 * @param pFile
	 *            File to find the hash of
	 * @param pNormalizeNamespaces
	 *            Boolean value indicating whether or not to want
	 *            normalizedNamespaces
	 * @param pStripComments
	 *            Boolean value indicating whether or not to strip all comments
	 * @return MD5 hash of the file, or null if the file cant be hashed
	 * 
	 * @throws FileNotFoundException
	 *             if the file cant be opened
	 */
	public static String getHashFromFile(File pFile,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws FileNotFoundException {
		InputStream in = null;
		String lHash = null;
		in = new FileInputStream(pFile);
		// The file is opened three times for the same reason as in the string variant, and the XML
		// branch opens it once more inside canonicalizeXML(File).
		InputStream in2 = new FileInputStream(pFile);
		InputStream in3 = new FileInputStream(pFile);
		try {
			if (isXml(in3)) {
				lHash = generateMD5(new NormalizedInputStream(
						canonicalizeXML(pFile, pNormalizeNamespaces, pStripComments)));
			} else {
				if (isBinary(in)) {
					lHash = generateMD5(in2);
				} else {
					lHash = generateMD5(new NormalizedInputStream(in2));
				}
			}
		} catch (Exception e) {
			// A parsing or hashing failure is printed and leaves lHash null, so callers get null;
			// only a failure to open the file propagates, as FileNotFoundException.
			e.printStackTrace();
		} finally {
			try {
				in.close();
				in2.close();
				in3.close();
			} catch (IOException e) {
				/* the hash is already taken */
			}
		}
		return lHash;
	}

	public static String getHashFromUrl(String pUrlStr)
			throws MalformedURLException {
		return getHashFromUrl(pUrlStr, false, false);
	}

	public static String getHashFromUrl(String pUrlStr,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws MalformedURLException {
		return getHashFromUrl(new URL(pUrlStr), pNormalizeNamespaces, pStripComments);
	}
	
	public static String getHashFromUrl(URL pUrl) {
		return getHashFromUrl(pUrl,false,false);
	}

	/**
	 * A URL stream cannot be rewound, so each probe needs its own connection: one for isXml, and
	 * for non-XML content one scanned by isBinary and one hashed; XML content is fetched again
	 * inside canonicalizeXML(URL). Each fetch is a separate request.
	 */
	public static String getHashFromUrl(URL pUrl,
			boolean pNormalizeNamespaces, boolean pStripComments) {
		URLConnection wURLConnection = null;
		InputStream wIstream = null;
		URLConnection wURLConnection2 = null;
		InputStream wIstream2 = null;
		URLConnection wURLConnection3 = null;
		InputStream wIstream3 = null;
		String lHash = null;
		/* process the input stream */
		try {
			// Caching is turned off on every connection so each read requests the resource instead
			// of reusing a cached response.
			wURLConnection3 = pUrl.openConnection();
			wURLConnection3.setUseCaches(false);
			wURLConnection3.setDoInput(true);
			wURLConnection3.setDoOutput(false);
			wIstream3 = wURLConnection3.getInputStream();
			/* Check if it is xml */
			if (isXml(wIstream3)) {
				lHash = generateMD5(new NormalizedInputStream(
						canonicalizeXML(pUrl, pNormalizeNamespaces, pStripComments)));
			} else {
				// The probe stream is closed only on this path; on the XML path canonicalizeXML
				// opens its own connection.
				wIstream3.close();
				wURLConnection = pUrl.openConnection();
				wURLConnection.setUseCaches(false);
				wURLConnection.setDoInput(true);
				wURLConnection.setDoOutput(false);
				wIstream = wURLConnection.getInputStream();
				/* Need one to check binary */
				/* Second one to hash the contents of the connection. */
				wURLConnection2 = pUrl.openConnection();
				wURLConnection2.setUseCaches(false);
				wURLConnection2.setDoInput(true);
				wURLConnection2.setDoOutput(false);
				wIstream2 = wURLConnection2.getInputStream();
				if (isBinary(wIstream)) {
					lHash = generateMD5(wIstream2);
				} else {
					lHash = generateMD5(new NormalizedInputStream(wIstream2));
				}
				wIstream2.close();
				wIstream.close();
			}

		} catch (Exception e) {
			// Any failure, from network errors to parser setup, is rethrown unchecked with the URL
			// in the message and the original exception as cause.
			throw new RuntimeException("Unable to retrieve url ["
					+ pUrl.toString() + "]", e);
		}
		return lHash;
	}

	/**
	 * Feeds the stream to MD5 in chunks of up to 397 bytes until read returns -1, then finalizes
	 * the 16-byte digest and formats it with MD5.dumpBytes. The stream is read to its end but not
	 * closed; an IOException yields null after the trace is printed.
	 */
	public static String generateMD5(InputStream pInputStream) {
		String lHash = null;
		byte[] data = new byte[397];
		MD5 md = new MD5();
		byte[] out = new byte[16];
		int rc;
		try {
			while ((rc = pInputStream.read(data, 0, data.length)) > 0) {
				md.update(data, rc);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			return lHash;
		}

		md.md5final(out);
		lHash = MD5.dumpBytes(out);
		return lHash;
	}

	/**
	 * Returns true only if the whole stream parses as a well-formed, namespace-aware document
	 * without validation. A parse failure returns false, but a failure while configuring the
	 * factory, such as an unsupported feature name, is thrown. The parse consumes the stream.
	 */
	public static boolean isXml(InputStream input) throws Exception {
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		dfactory.setNamespaceAware(true);
		dfactory.setValidating(false);
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();
		// Resolves an entity by opening its system identifier as a URL and substitutes an empty
		// byte stream when the identifier is not a URL or cannot be opened, so entity resolution
		// never aborts the parse.
		EntityResolver lEntityResolver = new EntityResolver() {
			public InputSource resolveEntity(String publicId,
					String systemId) throws SAXException, IOException {
				InputSource lRet = new InputSource(systemId);
				lRet.setPublicId(publicId);
				try {
					URL u = new URL(systemId);
					InputStream is = u.openStream();
					lRet.setByteStream(is);
				} catch (Exception fnfe) {
					lRet.setByteStream(new ByteArrayInputStream(new byte[0]));
				}
				return lRet;
			}
		};
		documentBuilder.setEntityResolver(lEntityResolver);
		// Errors reach the caller only through the exception thrown by parse, which is what
		// decides the result below.
		documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());
		boolean ret = true;
		try {
			documentBuilder.parse(input);
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	public static InputStream canonicalizeXML(File pFile) throws Exception {
		return canonicalizeXML(pFile, false, false);
	}

	/**
	 * Falls back to the raw file contents when the XML cannot be parsed or canonicalized, so the
	 * caller always gets a stream.
	 */
	public static InputStream canonicalizeXML(File pFile,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws Exception {
		InputStream in = new FileInputStream(pFile);

		InputStream ret = canonicalizeXML(in, pNormalizeNamespaces, pStripComments);
		if (ret == null) {
			return new FileInputStream(pFile);
		} else
			return ret;
	}

	public static InputStream canonicalizeXML(String pStringToHash)
			throws Exception {
		return canonicalizeXML(pStringToHash, false, false);
	}

	/**
	 * The string is encoded as UTF-8 here, both for parsing and for the unparsed fallback.
	 */
	public static InputStream canonicalizeXML(String pStringToHash,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws Exception {
		InputStream in = new ByteArrayInputStream(pStringToHash.getBytes("UTF-8"));
		InputStream ret = canonicalizeXML(in, pNormalizeNamespaces, pStripComments);
		if (ret == null) {
			return new ByteArrayInputStream(pStringToHash.getBytes("UTF-8"));
		}
		return ret;
	}

	public static InputStream canonicalizeXML(URL pUrl) throws Exception {
		return canonicalizeXML(pUrl, false, false);
	}

	/**
	 * A second connection is opened for the fallback because the failed parse has already consumed
	 * the first stream.
	 */
	public static InputStream canonicalizeXML(URL pUrl,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws Exception {
		URLConnection wURLConnection = null;
		InputStream wIstream = null;
		wURLConnection = pUrl.openConnection();
		wURLConnection.setUseCaches(false);
		wURLConnection.setDoInput(true);
		wURLConnection.setDoOutput(false);
		wIstream = wURLConnection.getInputStream();
		InputStream ret = canonicalizeXML(wIstream, pNormalizeNamespaces, pStripComments);
		if (ret == null) {
			URLConnection wURLConnection2 = null;
			InputStream wIstream2 = null;
			wURLConnection2 = pUrl.openConnection();
			wURLConnection2.setUseCaches(false);
			wURLConnection2.setDoInput(true);
			wURLConnection2.setDoOutput(false);
			wIstream2 = wURLConnection2.getInputStream();
			return wIstream2;
		}
		return ret;
	}

	public static InputStream canonicalizeXML(InputStream input)
			throws Exception {
		return canonicalizeXML(input, false, false);
	}

	/**
	 * Parses the stream, optionally renames namespace prefixes to aliases built from their
	 * lowercased URIs and removes comments, then serializes with inclusive C14N with comments.
	 * Returns null on parse, I/O or canonicalization errors so the wrapper overloads can fall back
	 * to the raw input; other exceptions propagate.
	 */
	public static InputStream canonicalizeXML(InputStream input,
			boolean pNormalizeNamespaces, boolean pStripComments)
			throws Exception {
		try {
			// Initializes the Apache XML Security library, which registers the canonicalizer
			// algorithms requested below; any failure here is ignored.
			Init.init();
		} catch (Exception e) {
			/* swallow this exception */
		}
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		input = new BufferedInputStream(input);
		dfactory.setNamespaceAware(true);
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();
		EntityResolver lEntityResolver = new EntityResolver() {
			public InputSource resolveEntity(String publicId,
					String systemId) throws SAXException, IOException {
				InputSource lRet = new InputSource(systemId);
				lRet.setPublicId(publicId);
				try {
					URL u = new URL(systemId);
					InputStream is = u.openStream();
					lRet.setByteStream(is);
				} catch (Exception fnfe) {
					lRet.setByteStream(new ByteArrayInputStream(new byte[0]));
				}
				return lRet;
			}
		};
		documentBuilder.setEntityResolver(lEntityResolver);
		documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());

		// One PrefixMap serves the whole traversal; because visit pushes and pops on it, at each
		// element it holds just the declarations in scope.
		PrefixMap prefixMap = new PrefixMap();
		List<Node> lCommentNodeList = new LinkedList<Node>();

			try {

				// This algorithm keeps comments, so comments are removed only by the stripping
				// step below.
				Canonicalizer c14n = Canonicalizer
						.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
				Document doc = documentBuilder.parse(input);
				// Comments are only collected during traversal and removed afterwards, because
				// removing nodes while visit iterates a live child NodeList would shift the
				// indices and skip siblings.
				visit(doc, pNormalizeNamespaces, prefixMap, pStripComments, lCommentNodeList);
				if (pStripComments) {
					for (Node lCommentNode : lCommentNodeList) {
						if (lCommentNode.getParentNode() != null) {
							lCommentNode.getParentNode().removeChild(
									lCommentNode);
						}
					}
				}
				if (!pNormalizeNamespaces) {
					return new BufferedInputStream(new ByteArrayInputStream(
							c14n.canonicalizeSubtree(doc)));
				} else {
					// With normalization, all namespace declarations are deleted from the
					// canonical text, since elements and attributes now carry hash-based prefixes.
					// For example, in ' xmlns:a="urn:x"' everything after the leading space goes,
					// so documents differing only in prefix names serialize alike.
					String lCanonicalization = new String(
							c14n.canonicalizeSubtree(doc), "UTF-8");
					PatternReplacement lReplacement = new PatternReplacement(
							"xmlns[^\\s]*=\\s*\"[^\"]*\"", "");
					lCanonicalization = lReplacement
							.replaceAll(lCanonicalization);
					return new BufferedInputStream(new ByteArrayInputStream(
							lCanonicalization.getBytes("UTF-8")));
				}
			} catch (SAXException se) {
				return null;
			} catch (CanonicalizationException ce) {
				return null;
			} catch (IOException ioe) {
				return null;
			} catch (InvalidCanonicalizerException ice) {
				return null;
			}
		

	}

	/**
	 * Walks the DOM in document order. With normalization on, it rewrites prefixes of element
	 * nodes in place; comment nodes are only recorded. Other node types, text included, are left
	 * untouched.
	 */
	public static void visit(Node node, boolean normalizeNamespaces,
			PrefixMap prefixMap, boolean stripComments, List<Node> comments) {
		if (node == null)
			return;
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			NodeList children = node.getChildNodes();
			for (int i = 0; children != null && i < children.getLength(); i++) {
				visit(children.item(i), normalizeNamespaces, prefixMap,
						stripComments, comments);
			}
			break;
		}
		case Node.ELEMENT_NODE: {
			// Counts the mappings this element pushes so that the same number are popped after its
			// subtree, restoring the parent's scope.
			int localPrefixCounter = 0;
			if (normalizeNamespaces) {
				Set<Node> nsDeclarations = new HashSet<Node>();
				NamedNodeMap attributes = node.getAttributes();
				// add any local namespace mappings to local fix up tables
				for (int i = 0; (attributes != null)
						&& (i < attributes.getLength()); i++) {
					Node lAttrNode = attributes.item(i);
					String lAttrPrefix = lAttrNode.getPrefix();
					String lAttrName = lAttrNode.getLocalName();
					// A default declaration xmlns="..." has no prefix and the local name xmlns. It
					// maps the empty prefix, which getAlias looks up for unprefixed elements.
					if (lAttrPrefix == null
							&& "xmlns".equalsIgnoreCase(lAttrName)) {
						// URIs are lowercased before hashing, so xmlns:a="urn:X" and
						// xmlns:b="urn:x" both become md5 followed by the hash of "urn:x", and
						// a:item and b:item become identical. StringBufferInputStream takes the
						// low eight bits of each character.
						String lNamespace = lAttrNode.getNodeValue()
								.toLowerCase();
						String lMd5 = "md5"
								+ generateMD5(new StringBufferInputStream(
										lNamespace));

						// adding a default mapping
						prefixMap.push(new PrefixMapItem("", lMd5, null));
						nsDeclarations.add(lAttrNode);
						localPrefixCounter++;
					}
					if ("xmlns".equalsIgnoreCase(lAttrPrefix)) {
						String lNamespace = lAttrNode.getNodeValue()
								.toLowerCase();
						String lMd5 = "md5"
								+ generateMD5(new StringBufferInputStream(
										lNamespace));

						// Besides leading prefixes, this replacement rewrites the prefix where it
						// follows one or more non-letter characters inside a value; with prefix p,
						// "list p:int" becomes "list " plus the alias and ":int".
						PatternReplacement replacement = new PatternReplacement(
								"([^\\p{Alpha}]+)(" + lAttrName + ":)",
								"$1" + lMd5 + ":");
						prefixMap.push(new PrefixMapItem(lAttrName, lMd5,
								replacement));
						nsDeclarations.add(lAttrNode);
						localPrefixCounter++;
					}
				}
				// now do any applicable fixes to attributes (or values)
				for (int i = 0; (attributes != null)
						&& (i < attributes.getLength()); i++) {
					Node lAttrNode = attributes.item(i);
					String lAttrName = lAttrNode.getLocalName();
					String lAttrPrefix = lAttrNode.getPrefix();
					String lNamespace = lAttrNode.getNamespaceURI();
					String lAttrValue = lAttrNode.getNodeValue();
					// Declarations are skipped because their values are namespace URIs, which
					// canonicalizeXML removes from the output when normalizing.
					if (!nsDeclarations.contains(lAttrNode)) {
						if (lNamespace != null && lAttrPrefix != null) {
							String alias = prefixMap.getAlias(lAttrPrefix);
							if (alias != null) {
								lAttrNode.setPrefix(alias);
							}
						}
						// Values holding a colon are treated as possible qualified names and
						// rewritten with the mappings in scope, as in xsi:type="a:T".
						if (lAttrValue.contains(":")) {
							lAttrNode.setNodeValue(prefixMap
									.replaceAll(lAttrValue));
						}
					}
					// An unprefixed type on an XML Schema element, such as type="string", gets the
					// alias that a prefixed xs:string receives after renaming, so both spellings
					// compare equal.
					if (XSD_NS_URI.equals(node.getNamespaceURI())
							&& "type".equals(lAttrName)
							&& !lAttrValue.contains(":")) {
						String lMd5 = "md5"
								+ generateMD5(new StringBufferInputStream(
										XSD_NS_URI.toLowerCase()));
						lAttrNode.setNodeValue(lMd5 + ":" + lAttrValue);
					}
				}
				// now consider the element themselves
				String lNamespace = node.getNamespaceURI();
				String lPrefix = node.getPrefix();
				if (lNamespace != null) {
					// getAlias maps a null prefix to the empty one, so an unprefixed element in a
					// default namespace takes the default alias; with no mapping in scope the
					// prefix is kept.
					String alias = prefixMap.getAlias(lPrefix);
					if (alias != null) {
						node.setPrefix(alias);
					}
				}
				String lNodeValue = node.getNodeValue();
				if (lNodeValue != null && lNodeValue.length() != 0
						&& lNodeValue.contains(":")) {
					node.setNodeValue(prefixMap.replaceAll(lNodeValue));
				}
			}
			// recurse to children
			NodeList children = node.getChildNodes();
			for (int i = 0; children != null && i < children.getLength(); i++) {
				visit(children.item(i), normalizeNamespaces, prefixMap,
						stripComments, comments);
			}

			// revert fixups back to the way they were when we started
			for (int i = 0; i < localPrefixCounter; i++) {
				prefixMap.pop();
			}

			break;
		}
		case Node.COMMENT_NODE: {
			// Only recorded here; canonicalizeXML removes them after the traversal when stripping
			// is requested.
			comments.add(node);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stack of in-scope namespace mappings, newest last. The caller must pair push and pop for
	 * each element; pop on an empty stack throws NoSuchElementException from LinkedList.
	 */
	public static class PrefixMap {

		private final LinkedList<PrefixMapItem> stack;

		public PrefixMap() {
			stack = new LinkedList<PrefixMapItem>();
		}

		public void push(PrefixMapItem mapping) {
			stack.add(mapping);
		}

		public PrefixMapItem pop() {
			return stack.removeLast();
		}

		/**
		 * Searches from the newest mapping backwards, so an inner redeclaration of a prefix
		 * shadows the outer one; returns null when the prefix is unmapped.
		 */
		public String getAlias(String prefix) {
			if (prefix == null)
				prefix = "";
			ListIterator<PrefixMapItem> iter = stack
					.listIterator(stack.size());
			while (iter.hasPrevious()) {
				PrefixMapItem item = iter.previous();
				if (item.getPrefix().equals(prefix)) {
					return item.getAlias();
				}
			}
			return null;
		}

		/**
		 * Applies each mapping from newest to oldest: a leading prefix plus colon is swapped for
		 * the alias, and the item's regex, if any, rewrites later occurrences. For a default
		 * mapping the tested prefix is just ":" and there is no regex. Example: with a mapped to
		 * md5H, "a:T" becomes "md5H:T".
		 */
		public String replaceAll(String str) {

			if (str == null || str.length() == 0)
				return str;
			String updatedStr = str;
			ListIterator<PrefixMapItem> iter = stack
					.listIterator(stack.size());
			while (iter.hasPrevious()) {
				PrefixMapItem item = iter.previous();
				String prefix = item.getPrefix() + ":";
				if (updatedStr.startsWith(prefix)) {
					updatedStr = item.getAlias() + ":"
							+ updatedStr.substring(prefix.length());
				}
				PatternReplacement replacement = item.getReplacement();
				if (replacement != null) {
					updatedStr = replacement.replaceAll(updatedStr);
				}
			}
			return updatedStr;
		}

	}

	/**
	 * Immutable record of one declaration: the declared prefix (empty for a default namespace),
	 * its hash-based alias, and the regex applied inside values, which is null for default
	 * mappings.
	 */
	public static class PrefixMapItem {

		private final String prefix;
		private final String alias;
		private final PatternReplacement replacement;

		public PrefixMapItem(String prefix, String alias,
				PatternReplacement replacement) {
			this.prefix = prefix;
			this.alias = alias;
			this.replacement = replacement;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getAlias() {
			return alias;
		}

		public PatternReplacement getReplacement() {
			return replacement;
		}

	}

	/**
	 * With one argument, prints the canonical form (no normalization, comments kept) and then the
	 * file's hash. With two, writes the canonical form to the second file instead. With three and
	 * "compare" last, prints only the hashes of the first two files. With no arguments it exits
	 * with status -1.
	 */
	public static void main(String[] args) {
		FileInputStream inFileReader = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			// Usage check.
			if (args.length == 0)
				System.exit(-1);
			File inFile = new File(args[0]);
			File outFile = null;
			// Some action.
			System.out.println("READING FILE AT " + inFile.getAbsolutePath());
			inFileReader = new FileInputStream(new File(args[0]));
			if (args.length > 1) {
				outFile = new File(args[1]);
				if (args.length == 2) {
					outFile.createNewFile();
					bw = new BufferedWriter(new FileWriter(outFile));
				}
			}
			// InputStreamReader decodes the canonical bytes with the platform default charset, and
			// lines are written below with "\n" whatever the platform.
			br = new BufferedReader(new InputStreamReader(
					canonicalizeXML(inFile)));

			String line = null;
			System.out.println("Canonical form:\n");
			if (args.length == 2)
				System.out.println("\tLocated at " + outFile);
			// With three arguments the loop body never runs, so the second file is only read, not
			// overwritten, before the comparison.
			while (args.length < 3 && (line = br.readLine()) != null) {
				if (args.length == 1)
					System.out.println(line);
				else if (args.length == 2)
					bw.write(line + "\n");
				else
					System.exit(-1);
			}
			if (args.length == 1) {
				System.out.println(getHashFromFile(inFile));
			} else if (args.length == 3 && args[2].equalsIgnoreCase("compare")) {
				String hash1 = getHashFromFile(inFile);
				String hash2 = getHashFromFile(outFile);
				System.out.println("Hash for file 1 : " + hash1);
				System.out.println("Hash for file 2 : " + hash2);
				if (hash1.equals(hash2)) {
					System.out.println("They are equal.");
				} else {
					System.out.println("They are not equal");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Good manners.
			try {
				if (br != null)
					br.close();
				if (inFileReader != null)
					inFileReader.close();
				// The writer is flushed only here, so with two arguments the output file is
				// complete only after this block runs.
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			} catch (Exception e) {
				// who cares.
			}
		}       
	}

	/**
	 * Returns a boolean value indicating whether or not the InputStream is
	 * binary.
	 * 
	 * @param pInputStream
	 * @return boolean
	 */
	private static boolean isBinary(InputStream pInputStream) {
		boolean lIsBinaryFile = false;
		InputStream lStream = null;
		int i1;
		try {
			if (!(pInputStream instanceof BufferedInputStream)) {
				lStream = new BufferedInputStream(pInputStream);
			} else {
				lStream = pInputStream;
			}
			// read returns 0 to 255 or -1, so the test stops at the first non-ASCII byte; pure
			// ASCII input is read to its end.
			i1 = lStream.read();
			while (i1 != -1) {
				// any non-ASCII byte marks the stream as binary
				if (i1 >= 0x80) {
					lIsBinaryFile = true;
					break;
				}
				i1 = lStream.read();
			}

		} catch (Exception e) {
			// Errors are rethrown unchecked, keeping only the message.
			throw new RuntimeException(e.getMessage());
		}

		return lIsBinaryFile;
	}

	/**
	 * Normalizes both a local file and a URL's content, then echoes and compares them byte by byte
	 * with compareStreams.
	 */
	public static void compareStream(String pFilePath, String pUrlPath) {
		InputStream lFileStream = null;
		InputStream lUrlStream = null;
		URLConnection lUrlConnection = null;
		URL lUrl = null;
		try {
			lFileStream = new NormalizedInputStream(new FileInputStream(
					pFilePath));
			lUrl = new URL(pUrlPath);
			lUrlConnection = lUrl.openConnection();
			lUrlConnection.setUseCaches(false);
			lUrlConnection.setDoInput(true);
			lUrlConnection.setDoOutput(false);
			lUrlStream = new NormalizedInputStream(lUrlConnection
					.getInputStream());
			compareStreams(lFileStream, lUrlStream);
			lFileStream.close();
			lUrlStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Prints each byte of the first stream as a character until the streams differ, then prints
	 * STOP and both values. A shorter second stream shows up as -1, while bytes past the end of
	 * the first stream are not examined.
	 */
	public static void compareStreams(InputStream pIn1, InputStream pIn2) {
		int i1, i2;
		try {
			i1 = pIn1.read();
			i2 = pIn2.read();
			while (i1 != -1) {
				System.out.print(((char) i1));
				if (i1 != i2) {
					System.out.println("STOP");
					System.out.println(i1 + " [" + ((char) i1) + "] - " + i2
							+ " " + "[" + ((char) i2) + "]");
					break;
				}
				i1 = pIn1.read();
				i2 = pIn2.read();
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
