/*
 * Recognises XML Schema include and import elements, whatever their prefix, and passes each one
 * with its schemaLocation to the inherited addInclude or addImport; any other element is ignored.
 */
package com.oracle.artifact.fingerprint;

import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class XSDImportCollector extends ImportCollector {
	
	private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";
	
	public XSDImportCollector(String rootURIString,
			Map<String, Element> includeMap, Map<String, Element> importMap,
			Set<Element> includeImportElements) {
		super(rootURIString, includeMap, importMap, includeImportElements);
	}
	
	@Override
	public void processElement(Element element) {
        if (element.getNamespaceURI().equals(NS_XSD)) {
            if (element.getName().equals("include")) {
                handleXSDInclude(element);
            } else if (element.getName().equals("import")) {
                handleXSDImport(element);
            }
        }
    }
	
	private void handleXSDInclude(Element element) {
        String location = element.getAttributeValue("schemaLocation");
        addInclude(element, location);
    }
	
	private void handleXSDImport(Element element) {
        // schemaLocation is optional on xsd:import, so location may be null here; it is passed to
        // addImport unchanged.
        String location = element.getAttributeValue("schemaLocation");
        addImport(element, location);
    }
}
