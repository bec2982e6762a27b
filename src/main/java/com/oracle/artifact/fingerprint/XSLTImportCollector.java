/*
 * Collects XSLT include and import elements for inlining. Elements in the XSLT namespace named
 * include or import are handed, with their href, to the inherited addInclude or addImport, and all
 * other elements are left alone.
 */
package com.oracle.artifact.fingerprint;

import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class XSLTImportCollector extends ImportCollector {
	private static final String NS_XSLT = "http://www.w3.org/1999/XSL/Transform";
	
	public XSLTImportCollector(String rootURIString,
			Map<String, Element> includeMap, Map<String, Element> importMap,
			Set<Element> includeImportElements) {
		super(rootURIString, includeMap, importMap, includeImportElements);
	}
	
	/**
     * Visits an element. If the element is one of an xsl:include or an xsl:import, it is saved
     * for later processing and removal.
     */
    @Override
    public void processElement(Element element) {
        if (element.getNamespaceURI().equals(NS_XSLT)) {
            if (element.getName().equals("include")) {
                handleXSLTInclude(element);
            } else if (element.getName().equals("import")) {
                handleXSLTImport(element);
            }
        }
    }
    
    private void handleXSLTInclude(Element element) {
        // XSLT names the target stylesheet in href rather than schemaLocation; a missing attribute
        // gives null, which goes to addInclude unchanged.
        String location = element.getAttributeValue("href");
        addInclude(element, location);
    }
    
    private void handleXSLTImport(Element element) {
        String location = element.getAttributeValue("href");
        addImport(element, location);
    }
}
