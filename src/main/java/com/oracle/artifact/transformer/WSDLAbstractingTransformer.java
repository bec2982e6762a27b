package com.oracle.artifact.transformer;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Decompose a concrete WSDL into one WSDL per abstract interface - e.g., one per
 * <interface>(WSDL2.0) or <portType>(WSDL1.1) element.
 */
public class WSDLAbstractingTransformer extends DefaultArtifactTransformer {

    private static final String NS_WSDL_11 = "http://schemas.xmlsoap.org/wsdl/";

    private static final String NS_WSDL_20 = "http://www.w3.org/ns/wsdl";

    @Override
    protected List<TransformResult> doTransform(URI artifactURI, byte[] artifactContents)
            throws TransformException {

        try {
            Document doc = JDOMUtil.createDocument(new ByteArrayInputStream(artifactContents));
            Element root = doc.getRootElement();
            InterfaceCollectingVisitor visitor = new InterfaceCollectingVisitor();
            visitor.visit(root);

            // One result per portType or interface found. A WSDL with none yields an empty list.
            return visitor.getInterfaceDocuments();
        } catch (JDOMException e) {
            throw new TransformException(e);
        } catch (IOException e) {
            throw new TransformException(e);
        }
    }

    /**
     * The qualified name (QName) of the <interface> or <portType>, built from the targetNamespace
     * of the document's root element and the element's name.
     */
    static QName getInterfaceName(Element element) {
        // targetNamespace comes from the document's root element, not from the interface element.
        // If it is absent, QName stores the empty namespace. A missing name attribute makes the
        // QName constructor throw IllegalArgumentException.
        String tns = element.getDocument().getRootElement().getAttributeValue("targetNamespace");
        String name = element.getAttributeValue("name");
        return new QName(tns, name);
    }

    /**
     * Traverses a WSDL to find all the <interface>(WSDL2.0) or <portType>(WSDL1.1) elements in a
     * WSDL.
     */
    static class InterfaceCollectingVisitor extends JDOMVisitor {

        private List<Element> interfaceElements = new ArrayList<Element>();

        /**
         * @see com.bea.aler.util.xml.JDOMVisitor#visitElement(org.jdom.Element)
         */
        public boolean visitElement(Element element) {
            // Either local name is accepted in either namespace, so a portType in the WSDL 2.0
            // namespace also counts.
            if ((element.getNamespaceURI().equals(NS_WSDL_11) || element.getNamespaceURI().equals(
                    NS_WSDL_20))
                    && (element.getName().equals("portType") || element.getName().equals(
                            "interface"))) {
                interfaceElements.add(element);
                return false;
            }
            return true;
        }

        /**
         * Returns a list of wsdl interface documents. Each document is a full complete wsdl document,
         * except removing all but the specific interface reference.
         */
        public List<TransformResult> getInterfaceDocuments() throws TransformException {
            try {
                List<TransformResult> results = new ArrayList<TransformResult>();
                Iterator it = interfaceElements.iterator();
                while (it.hasNext()) {
                    Element interfaceElement = (Element)it.next();
                    // clone the document before we start modifying it
                    // the TransformResults we return are views on the original WSDL, one per
                    // interface.
                    Document clonedDocument = (Document)interfaceElement.getDocument().clone();

                    // get the qualified interface name
                    QName interfaceName = getInterfaceName(interfaceElement);
                    // get it's local part (extract out the "namespace" part)
                    WSDLAbstractingVisitor visitor = new WSDLAbstractingVisitor(interfaceName
                            .getLocalPart());
                    // The visitor works on the clone, so the original document, and every later
                    // clone, still holds all interfaces.
                    Element root = clonedDocument.getRootElement();

                    // the visitor does all the filtering work for us
                    visitor.visit(root);
                    // Removal runs only after the visit, so the tree is not changed while it is
                    // being traversed.
                    visitor.finish();
                    byte[] bytes = JDOMUtil.toBytes(clonedDocument);
                    // The discriminator is the full QName, while the visitor matches on the local
                    // part only.
                    TransformResult result = new TransformResult(bytes, interfaceName);
                    results.add(result);
                }
                return results;
            } catch (UnsupportedEncodingException e) {
                throw new TransformException(e);
            }
        }

    }

    /**
     * Visitor that removes the service and binding elements from a parsed WSDL, as well as every
     * <interface>(WSDL2.0) or <portType>(WSDL1.1) except the one named by the "interfaceToKeep".
     */
    static class WSDLAbstractingVisitor extends JDOMVisitor {

        private List<Element> elementsToRemove = new ArrayList<Element>();

        private String interfaceToKeep;

        /**
         * Interfaces are matched by local name. Since the namespace always comes from the root,
         * two interfaces sharing a name in one document are both kept.
         */
        WSDLAbstractingVisitor(String interfaceToKeep) {
            this.interfaceToKeep = interfaceToKeep;
        }

        /**
         * Every element that is not a service, binding or interface in a WSDL namespace is kept,
         * including types and messages.
         */
        public boolean visitElement(Element element) {
            if (element.getNamespaceURI().equals(NS_WSDL_11)
                    || element.getNamespaceURI().equals(NS_WSDL_20)) {
                // remove all services and binding elements, they refer to specific endpoints
                if (element.getName().equals("service") || element.getName().equals("binding")) {
                    elementsToRemove.add(element);
                    return false;
                }
                // remove all but the interface we're keeping
                if (element.getName().equals("portType") || element.getName().equals("interface")) {
                    // get the qualified interface name
                    String interfaceName = getInterfaceName(element).getLocalPart();
                    if (!interfaceName.equals(interfaceToKeep)) {
                        elementsToRemove.add(element);
                    }
                    return false;
                }
            }
            return true;
        }

        public void finish() {
            Iterator it = elementsToRemove.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                // Skips elements that are already detached.
                if (element.getParent() != null) {
                    element.getParent().removeContent(element);
                }
            }
        }
    }

}
