package com.bea.aler.util.xml;

import java.io.InputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Parses and serializes JDOM documents.
 */
public class JDOMUtil {

    /**
     * Parses a document from a stream.
     */
    public static Document createDocument(InputStream input) throws JDOMException, IOException {
        // Malformed input throws JDOMException rather than yielding a partial document.
        return new SAXBuilder().build(input);
    }

    /**
     * Serializes a document, as a plain XMLOutputter writes it, in UTF-8.
     */
    public static byte[] toBytes(Document document) throws UnsupportedEncodingException {
        // The bytes are always UTF-8, written unformatted as the default XMLOutputter writes them.
        return new XMLOutputter().outputString(document).getBytes("UTF-8");
    }
}
