package com.oracle.artifact.fingerprint;

import com.bea.aler.util.xml.JDOMVisitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Collects the XSD and XSLT includes and imports of a document, in document order, and takes the
 * include and import elements out of the tree.
 */
public class ImportCollectingVisitor extends JDOMVisitor {

    /**
     * Insertion order is kept, so URIs come out in document order. A URI seen twice keeps its
     * first position but takes the latest element read.
     */
    private Map<String, Element> includeMap = new LinkedHashMap<String, Element>();

    private Map<String, Element> importMap = new LinkedHashMap<String, Element>();

    /**
     * The set relies on JDOM element identity, so two include elements that look alike are both
     * kept and both detached.
     */
    private Set<Element> includeImportElements = new HashSet<Element>();

    private ImportCollector xsdCollector;

    private ImportCollector xsltCollector;

    /**
     * @param rootURIString
     *            The URI that relative locations are resolved against.
     */
    public ImportCollectingVisitor(String rootURIString) {
        // Both collectors write into the same three collections, so XSD and XSLT entries share one
        // document order.
        xsdCollector = new XSDImportCollector(rootURIString, includeMap, importMap,
                includeImportElements);
        xsltCollector = new XSLTImportCollector(rootURIString, includeMap, importMap,
                includeImportElements);
    }

    /**
     * Visits the tree, then detaches the include and import elements collected, which cannot be
     * removed while the tree is being traversed.
     */
    @Override
    public void visit(Element element) {
        super.visit(element);
        // Detaching happens here because changing a child list while the walk iterates it would
        // break the iteration.
        Iterator<Element> it = includeImportElements.iterator();
        while (it.hasNext()) {
            it.next().detach();
        }
    }

    /**
     * @see com.bea.aler.util.xml.JDOMVisitor#visitElement(org.jdom.Element)
     */
    public boolean visitElement(Element element) {
        xsdCollector.processElement(element);
        xsltCollector.processElement(element);
        // Always true, so includes and imports nested at any depth are found.
        return true;
    }

    /**
     * Returns the included URIs, in document order, each with the root element read from it.
     */
    public Map<String, Element> getIncludeMap() {
        // The live map is returned. A second visit adds to it rather than starting over.
        return includeMap;
    }

    /**
     * Returns the imported URIs, in document order, each with the root element read from it.
     */
    public Map<String, Element> getImportMap() {
        return importMap;
    }
}
