package com.oracle.artifact.fingerprint;

import com.bea.aler.util.xml.JDOMUtil;
import com.renrevik.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Collects the include and import elements of one kind of document, with the root elements of
 * the documents that they name.
 */
public abstract class ImportCollector {

    /**
     * This is parsed again on every add. A malformed value throws IllegalArgumentException only
     * when the first location is added.
     */
    private String rootURIString;

    private Map<String, Element> includeMap;

    private Map<String, Element> importMap;

    private Set<Element> includeImportElements;

    /**
     * @param rootURIString
     *            The URI that relative locations are resolved against.
     * @param includeMap
     *            Receives each included URI with the root element read from it.
     * @param importMap
     *            Receives each imported URI with the root element read from it.
     * @param includeImportElements
     *            Receives each include or import element collected.
     */
    public ImportCollector(String rootURIString, Map<String, Element> includeMap,
            Map<String, Element> importMap, Set<Element> includeImportElements) {
        this.rootURIString = rootURIString;
        this.includeMap = includeMap;
        this.importMap = importMap;
        this.includeImportElements = includeImportElements;
    }

    /**
     * Collects element if it is an include or import of this collector's kind.
     */
    public abstract void processElement(Element element);

    /**
     * Collects an include element and the document at its location. A null location adds
     * nothing.
     */
    protected void addInclude(Element element, String location) {
        add(includeMap, element, location);
    }

    /**
     * Collects an import element and the document at its location. A null location adds nothing.
     */
    protected void addImport(Element element, String location) {
        add(importMap, element, location);
    }

    /**
     * Resolves location against the root URI and maps the normalized URI to the root element read
     * from it, or to null where it cannot be read or parsed.
     */
    private void add(Map<String, Element> map, Element element, String location) {
        if (location != null) {
            // For example, root "file:/main/a.xsd" with location "../other/x.xsd" gives
            // "file:/other/x.xsd". Normalizing gives one document reached by different relative
            // paths a single key.
            String uri = URI.create(rootURIString).resolve(location).normalize().toString();
            // An unreadable or unparsable target still gets an entry, mapped to null, so readers
            // of the maps must allow null values. Nothing is cached; each add reads the target
            // afresh.
            map.put(uri, readRootElement(uri));
            // Only elements with a location are recorded, so an import without one stays in the
            // tree.
            includeImportElements.add(element);
        }
    }

    /**
     * Reads the root element of the document at uri, or null where it cannot be read or parsed.
     */
    private Element readRootElement(String uri) {
        try {
            // A relative uri or unknown scheme makes new URL throw MalformedURLException, an
            // IOException, so it also yields null.
            byte[] contents = FileUtils.readURLAsBinary(new URL(uri));
            return JDOMUtil.createDocument(new ByteArrayInputStream(contents)).getRootElement();
        } catch (IOException e) {
            return null;
        } catch (JDOMException e) {
            return null;
        }
    }
}
