package com.oracle.artifact.fingerprint;

import com.bea.aler.util.xml.JDOMUtil;
import com.renrevik.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A implementation of <code>ArtifactFingerprinter</code> for XML artifacts that checks the content
 * is well-formed XML and inlines its includes and imports before fingerprinting.
 */
public class XMLFingerprinter extends DefaultArtifactFingerprinter {

    /**
     * private cache of uris that have been processed in the current imports inlining process - used
     * to prevent infinte loops due to circular references.
     */
    private Set<String> processedURIs = new HashSet<String>();

    /**
     * Performs fingerprinting using the contents of the XML artifact as the fingerprint digest.
     *
     * @see com.oracle.artifact.fingerprint.ArtifactFingerprinter#getFingerprint(java.net.URI,
     *      byte[])
     */
    @Override
    public String getFingerprint(URI artifactURI, byte[] contents) throws FingerprintException {

        // first verify that the file is good XML
        processedURIs.clear();
        // processedURIs is cleared just above so that URIs inlined for an earlier artifact do not
        // suppress inlining in this one. Malformed input fails here, with the artifact URI in the
        // message, before inlining parses it again.
        checkXML(contents, artifactURI);

        // then perform inlining
        contents = inlineImports(artifactURI, contents);

        // then check again that the modified contents are still good XML
        checkXML(contents, artifactURI);

        // The digest is taken over the inlined bytes, not over the contents that were passed in.
        return super.getFingerprint(artifactURI, contents);
    }

    /**
     * Checks that some argument XML is actually well-formed XML
     * 
     * @param bytes
     *            The XML content
     * @param artifactURI
     *            The URI of the artifact from which <code>bytes</code> was read
     */
    protected void checkXML(byte[] bytes, URI artifactURI) throws FingerprintException {
        // Rejected here because wrapping null in a ByteArrayInputStream would throw
        // NullPointerException rather than FingerprintException.
        if (bytes == null) {
            throw new FingerprintException("Invalid XML from URI: " + artifactURI
                    + ".  Null byte array");
        }

        try {
            InputStream input = new ByteArrayInputStream(bytes);

            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            dfactory.setValidating(false);
            DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();

            EntityResolver lEntityResolver = new EntityResolver() {

                public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException, IOException {
                    InputSource lRet = new InputSource(systemId);

                    lRet.setPublicId(publicId);
                    // external entities are never fetched; only well-formedness is checked here
                    lRet.setByteStream(new ByteArrayInputStream(new byte[] {}));
                    return lRet;

                }
            };

            documentBuilder.setEntityResolver(lEntityResolver);

            documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());
            // The parsed document is discarded, since only whether parse throws matters.
            documentBuilder.parse(input);
        } catch (ParserConfigurationException e) {
            // All three failures map to the same exception, which carries the artifact URI and the
            // cause.
            throw new FingerprintException("Invalid XML from URI: " + artifactURI, e);
        } catch (SAXException e) {
            throw new FingerprintException("Invalid XML from URI: " + artifactURI, e);
        } catch (IOException e) {
            throw new FingerprintException("Invalid XML from URI: " + artifactURI, e);
        }
    }

    /**
     * Inlines any imports present in the contents of an XML file.
     * 
     * @param artifactURI
     *            The URI of the artifact from which <code>contents</code> was read
     * @param fileContents
     *            The contents of the file.
     */
    protected byte[] inlineImports(URI artifactURI, byte[] fileContents)
            throws FingerprintException {
        try {
            Document doc = JDOMUtil.createDocument(new ByteArrayInputStream(fileContents));
            Element root = doc.getRootElement();
            // Base prefix for relative locations in the root document. The trailing slash lets a
            // relative location be appended directly.
            String rootURIString = StringUtils.getPath(artifactURI.toString()) + "/";
            // processElement changes the JDOM tree in place, so the serialized document holds the
            // inlined content.
            processElement(rootURIString, root);
            return JDOMUtil.toBytes(doc);
        } catch (IOException e) {
            throw new FingerprintException("Unable to create fingerprint for file", e);
        } catch (JDOMException e) {
            throw new FingerprintException("Unable to create fingerprint for file", e);
        }
    }

    /**
     * Recursively inlines one document. Each included or imported document is first processed
     * against its own base path, then merged into element. Includes contribute their children, and
     * imports contribute their whole root element. A URI already in processedURIs is skipped,
     * which stops cycles and inlines a document referenced several times only once.
     */
    private void processElement(String rootURIString, Element element) {
        // A new visitor is needed for each call because each document resolves relative locations
        // against its own base path.
        ImportCollectingVisitor visitor = createVisitor(rootURIString);
        visitor.visit(element);

        // inline the content of included documents
        Map includeMap = visitor.getIncludeMap();
        Iterator iter = includeMap.keySet().iterator();
        while (iter.hasNext()) {
            String uri = (String)iter.next();
            // The URI is marked before recursing, so a reference back to it further down is
            // skipped.
            if (!processedURIs.contains(uri)) {
                processedURIs.add(uri);
                Element includedElement = (Element)includeMap.get(uri);
                // A URI with no element is still marked as processed and contributes nothing.
                if (includedElement != null) {
                    String parentURIString = StringUtils.getPath(uri) + "/";
                    processElement(parentURIString, includedElement);
                    // removeContent detaches the children from includedElement, because JDOM
                    // refuses to add content that still has a parent.
                    List contents = includedElement.removeContent();
                    element.addContent(contents);
                }
            }
        }

        // append the root elements of imported documents
        Map importMap = visitor.getImportMap();
        iter = importMap.keySet().iterator();
        while (iter.hasNext()) {
            String uri = (String)iter.next();
            if (!processedURIs.contains(uri)) {
                processedURIs.add(uri);
                Element importedElement = (Element)importMap.get(uri);
                if (importedElement != null) {
                    String parentURIString = StringUtils.getPath(uri) + "/";
                    processElement(parentURIString, importedElement);
                    // Detached for the same reason: an element that still has a parent cannot be
                    // added elsewhere.
                    importedElement.detach();
                    element.addContent(importedElement);
                }
            }
        }
    }

    /**
     * Creates the visitor used for inlining imports in the document.
     * 
     * @param rootURIString
     *            The URI of the root for relative imports.
     */
    ImportCollectingVisitor createVisitor(String rootURIString) {
        return new ImportCollectingVisitor(rootURIString);
    }

}
