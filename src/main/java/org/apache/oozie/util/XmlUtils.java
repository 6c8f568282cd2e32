package org.apache.oozie.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * XML utility methods.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Parse an XML string.
     *
     * @param xmlStr the XML text.
     * @return the root element.
     * @throws JDOMException if the text is not well-formed XML.
     */
    public static Element parseXml(String xmlStr) throws JDOMException {
        try {
            return new SAXBuilder().build(new StringReader(xmlStr)).detachRootElement();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
