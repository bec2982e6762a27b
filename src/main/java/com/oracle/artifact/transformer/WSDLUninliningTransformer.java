/*
 * Splits a WSDL whose types section embeds XML Schemas into separate documents. doTransform parses
 * the bytes and runs SchemaCollectingVisitor in a fixed order. visit records each xsd:schema that
 * is a direct child of a WSDL 1.1 or 2.0 types element. finish detaches those schemas and appends
 * an xsd:import for each target namespace. getResultDocuments then serializes the rewritten WSDL,
 * followed by one document per extracted schema.
 */
package com.oracle.artifact.transformer;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;
import com.renrevik.log4j.Category;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Extracts the xsd:schema elements from an in-line WSDL and replaces them with xsd:import
 * elements.
 */
public class WSDLUninliningTransformer extends DefaultArtifactTransformer {

    private static final String NS_WSDL_11 = "http://schemas.xmlsoap.org/wsdl/";

    private static final String NS_WSDL_20 = "http://www.w3.org/ns/wsdl";

    private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

    @Override
    protected List<TransformResult> doTransform(URI artifactURI, byte[] artifactContents)
            throws TransformException {

        try {
            Document wsdlDocument = JDOMUtil
                    .createDocument(new ByteArrayInputStream(artifactContents));
            Element root = wsdlDocument.getRootElement();
            // The visitor keeps the parsed document so that getResultDocuments can serialize the
            // WSDL after finish has rewritten it in place.
            SchemaCollectingVisitor visitor = new SchemaCollectingVisitor(wsdlDocument);
            visitor.visit(root);
            // finish must run before getResultDocuments: it detaches each schema from its parent,
            // and JDOM refuses to add an element that still has a parent to a new Document.
            visitor.finish();

            return visitor.getResultDocuments();
        } catch (JDOMException e) {
            throw new TransformException(e);
        } catch (IOException e) {
            throw new TransformException(e);
        }
    }

    /**
     * Visitor class for traversing a wsdl and altering it
     */
    static class SchemaCollectingVisitor extends JDOMVisitor {

        private static final Category log = Category.getInstance(SchemaCollectingVisitor.class);

        private Document wsdlDocument;

        /**
         * Constructor which accepts a Document
         * 
         * @param wsdlDocument
         */
        public SchemaCollectingVisitor(Document wsdlDocument) {
            this.wsdlDocument = wsdlDocument;
        }

        /**
         * List<Element> of the schemas that were collected in visiting the wsdl
         */
        private List<Element> schemaElements = new ArrayList<Element>();

        /**
         * If the element is a schema, then it is added to the internal list for further processing
         * 
         * @see com.bea.aler.util.xml.JDOMVisitor#visitElement(org.jdom.Element)
         */
        public boolean visitElement(Element element) {
            // Only direct children of types are checked, so a schema nested deeper is not
            // collected. Nothing is removed here, because getChildren is a live list and changing
            // it during this loop would throw ConcurrentModificationException.
            if (isWSDL(element) && element.getName().equals("types")) {
                Iterator it = element.getChildren().iterator();
                while (it.hasNext()) {
                    Element child = (Element)it.next();
                    if (isXSDSchema(child)) {
                        schemaElements.add(child);
                    }
                }
            }
            return true;
        }

        private boolean isWSDL(Element element) {
            return element.getNamespaceURI().equals(NS_WSDL_11)
                    || element.getNamespaceURI().equals(NS_WSDL_20);
        }

        private boolean isXSD(Element element) {
            return element.getNamespaceURI().equals(NS_XSD);
        }

        private boolean isXSDSchema(Element element) {
            return isXSD(element) && element.getName().equals("schema");
        }

        public void finish() {
            Iterator it = schemaElements.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                // Collected schemas come from getChildren of a types element, so the parent is
                // that element.
                Element types = (Element)element.getParent();
                if (types != null) {
                    types.removeContent(element);
                    String targetNamespace = getTargetNamespace(element);
                    // The schema is removed whether or not it has a targetNamespace; without one,
                    // no import replaces it and only a warning is logged, though the schema still
                    // appears in the results.
                    if (targetNamespace != null) {
                        // The import carries only a namespace attribute and is appended after the
                        // existing children of types, not at the schema's old position; for
                        // example, types holding schemas for namespaces A and B ends up holding an
                        // import for A and then one for B.
                        Element importElement = new Element("import", NS_XSD);
                        importElement.setAttribute("namespace", targetNamespace);
                        types.addContent(importElement);
                    } else {
                        log.warn("unable to replace element with <import>: " + element);
                    }
                }
            }
        }

        private String getTargetNamespace(Element element) {
            // Every collected element has already passed isXSDSchema, so null here means the
            // targetNamespace attribute is absent.
            if (isXSDSchema(element)) {
                return element.getAttributeValue("targetNamespace");
            } else {
                return null;
            }
        }

        /**
         * Returns a list of TransformResult where the first element in the list is the altered WSDL
         * and the rest are the schemas that were extracted from the types element of the original
         * WSDL
         * 
         * @return List<TransformResult>
         */
        public List<TransformResult> getResultDocuments() throws TransformException {
            try {
                List<TransformResult> results = new ArrayList<TransformResult>();
                byte[] bytes = JDOMUtil.toBytes(wsdlDocument);
                // The WSDL comes first and is serialized after finish, so it contains the imports
                // instead of the schemas; with two extracted schemas the list holds three results,
                // none with a discriminator.
                results.add(new TransformResult(bytes, null));

                Iterator it = schemaElements.iterator();
                while (it.hasNext()) {
                    Element schemaElement = (Element)it.next();
                    Document document = new Document();
                    // Each schema becomes the root element of its own new Document, in the order
                    // it was found.
                    document.addContent(schemaElement);
                    bytes = JDOMUtil.toBytes(document);
                    results.add(new TransformResult(bytes, null));
                }
                return results;
            } catch (UnsupportedEncodingException e) {
                throw new TransformException(e);
            }
        }

    }

}
