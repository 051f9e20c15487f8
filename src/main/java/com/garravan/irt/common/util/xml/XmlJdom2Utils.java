/*
 * Parses bytes into a JDOM2 Document through a SAXBuilder that leaves entities unexpanded and
 * external DTDs unloaded. It selects elements with XPath expressions compiled on each call and
 * writes documents or elements back as strings in the raw format, which adds no indentation or
 * line breaks.
 */
package com.garravan.irt.common.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

/**
 * JDOM2 parsing, XPath and serialization helpers. XPath is evaluated by Jaxen (XPath 1.0 plus
 * Jaxen's extension functions such as ends-with).
 */
public final class XmlJdom2Utils {

    private XmlJdom2Utils() {
    }

    /**
     * Parses the XML without resolving external entities or DTDs.
     */
    public static Document getDocument(byte[] xml) throws JDOMException, IOException {
        return createSaxBuilder().build(new ByteArrayInputStream(xml));
    }

    /**
     * Elements selected by the XPath expression; nodes that are not elements are ignored.
     */
    public static List<Element> getElementsByXPath(Document document, String xpath) {
        // No namespaces or variables are bound, so a prefixed name in the expression cannot be
        // resolved.
        return XPathFactory.instance().compile(xpath, Filters.element()).evaluate(document);
    }

    /**
     * The first element selected by the XPath expression, if any.
     */
    public static Optional<Element> getSingleElementByXPath(Document document, String xpath) {
        // evaluateFirst returns null when nothing matches, which becomes an empty Optional.
        return Optional.ofNullable(XPathFactory.instance().compile(xpath, Filters.element()).evaluateFirst(document));
    }

    /**
     * Serializes the document as it is (raw format, UTF-8 declaration).
     */
    public static String xmlDocumentToString(Document document) {
        return new XMLOutputter(Format.getRawFormat()).outputString(document);
    }

    /**
     * Serializes the element and its content, without XML declaration.
     */
    public static String xmlElementToString(Element element) {
        return new XMLOutputter(Format.getRawFormat()).outputString(element);
    }

    private static SAXBuilder createSaxBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        // Entity references stay as EntityRef nodes instead of being replaced by their text.
        saxBuilder.setExpandEntities(false);
        // Together with the two lines below, stops the parser from fetching external entities and
        // external DTDs that the document references.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxBuilder;
    }

}
