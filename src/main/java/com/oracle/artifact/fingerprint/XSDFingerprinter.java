/*
 * Fingerprints XML Schema documents by inlining their includes and imports through the inherited
 * XML logic, then stripping documentation markup so the fingerprinted bytes exclude annotation
 * content. inlineImports runs three steps in order: the parent's inlining, a well-formedness
 * check, and a nested transformer. That transformer's visitor first collects xsd:annotation,
 * xsd:appinfo and xsd:documentation elements, and only removes them once the walk is over.
 */
package com.oracle.artifact.fingerprint;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;
import com.oracle.artifact.transformer.DefaultArtifactTransformer;
import com.oracle.artifact.transformer.TransformException;
import com.oracle.artifact.transformer.TransformResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Special fingerprinter for XSD files
 * 
 */
public class XSDFingerprinter extends XMLFingerprinter {

    /**
     * Matched with equals against each element's namespace URI, so the prefix the document uses
     * for XML Schema (xs, xsd or any other) does not matter.
     */
    private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Inlines imports using standard techniques. Removes <xsd:annotation>, <xsd:appinfo> and
     * <xsd:documentation> elements.
     */
    @Override
    protected byte[] inlineImports(URI artifactURI, byte[] fileContents)
            throws FingerprintException {
        try {
            byte[] inlined = super.inlineImports(artifactURI, fileContents);

            // make sure that the inlined content is still well-formed XML
            checkXML(inlined, artifactURI);

            XSDCanonicalizingTransformer transformer = new XSDCanonicalizingTransformer();
            List<TransformResult> inlinedList = transformer.transform(artifactURI, inlined);
            // checkXML has already rejected a null array, so transform skips reading from the URI
            // and goes straight to doTransform, whose singleton list makes index 0 its only entry.
            TransformResult result = inlinedList.get(0);
            inlined = result.getContents();

            return inlined;
        } catch (TransformException e) {
            throw new FingerprintException(e);
        }
    }

    static class XSDCanonicalizingTransformer extends DefaultArtifactTransformer {

        @Override
        protected List<TransformResult> doTransform(URI artifactURI, byte[] artifactContents)
                throws TransformException {
            try {
                Document doc = JDOMUtil.createDocument(new ByteArrayInputStream(artifactContents));
                Element root = doc.getRootElement();
                XSDCanonicalizingVisitor visitor = new XSDCanonicalizingVisitor();
                visitor.visit(root);
                visitor.finish();
                byte[] bytes = JDOMUtil.toBytes(doc);
                TransformResult result = new TransformResult(bytes, null);
                return Collections.singletonList(result);
            } catch (JDOMException e) {
                throw new TransformException(e);
            } catch (IOException e) {
                throw new TransformException(e);
            }
        }

        static class XSDCanonicalizingVisitor extends JDOMVisitor {

            /**
             * Filled by visitElement and acted on only in finish; deferring removal keeps the tree
             * unchanged while the visitor is still walking it.
             */
            private List<Element> elementsToRemove = new ArrayList<Element>();


            /**
             * @see com.bea.aler.util.xml.JDOMVisitor#visitElement(org.jdom.Element)
             */
            public boolean visitElement(Element element) {
                // JDOM gives an empty string, not null, as the namespace URI of an element without
                // a namespace, so this comparison is safe on plain elements.
                if (element.getNamespaceURI().equals(NS_XSD)) {
                    String name = element.getName();
                    if (name.equals("annotation") || name.equals("appinfo")
                            || name.equals("documentation")) {
                        elementsToRemove.add(element);
                        return false;
                    }
                }
                return true;
            }

            public void finish() {
                Iterator it = elementsToRemove.iterator();
                while (it.hasNext()) {
                    Element element = (Element)it.next();
                    // Skips an element that no longer has a parent, so removal is only attempted
                    // on elements still attached to something.
                    if (element.getParent() != null) {
                        element.getParent().removeContent(element);
                    }
                }
            }
        }
    }
}
