/*
 * Parses XML bytes into dom4j documents with external entities switched off, runs XPath queries
 * over them, and formats or re-serializes XML text. Before querying, selectElements, selectNodes
 * and extractValues rewrite each path step into a name test, so element names match whatever
 * namespace the elements are in. selectElementsAsXML uses the expression as given. The selection
 * methods first check the expression with isXPathString and return an empty list when it fails.
 * prettyPrintXML passes the text through normalizeXML and then an indenting transformer, and puts
 * back the input's own XML declaration.
 */
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

@Slf4j
public abstract class XMLUtils {

    private static final Pattern NS_ELEMENT_WITHOUT_PREFIX_PATTERN = Pattern.compile("(?<!./)/([\\w-_.]+)(?!\\w*:)");
    /**
     * Matches a prefixed step such as "/ns:item" and captures the prefix and local name, which the
     * selection methods turn into a test on the full qualified name.
     */
    private static final Pattern NS_ELEMENT_WITH_PREFIX_PATTERN = Pattern.compile("/(\\w+):([\\w-_.]+)");

    /**
     * Anchored at the start, so a declaration is found only when it is the very first text, and a
     * leading byte order mark makes it miss. The character set admits letters, digits, spaces and
     * either quote style, enough for version, encoding and standalone.
     */
    private static final Pattern XML_DECLARATION_PATTERN = Pattern.compile("^\\<\\?xml[ a-zA-Z0-9'\\.\"=\\-_]*\\?\\>");

    /**
     * prettyPrintXML strips this single character so the anchored declaration pattern can match.
     */
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Any read failure, including a null array, is logged as an error and rethrown as
     * IllegalArgumentException.
     */
    public static Document parseDocument(byte[] xmlDocument) {
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlDocument)
        ) {
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(bais);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document: %s", ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    /**
     * Same parsing as parseDocument, but a failure is logged as a warning and null is returned;
     * isValidXmlDocument relies on that null to report a document as invalid.
     */
    public static Document tryParseDocument(byte[] xmlDocument) {
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlDocument)
        ) {
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(bais);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing document as xml: %s", ex.getMessage());
            log.warn(errorMsg, ex);
            return null;
        }
    }

    /**
     * Important: it will support xPath including DefaultElement objects only.
     * If you search string values, then Text objects will be in the result list.
     * If you search attribute values, then Attribute objects will be in the result list.
     * In such cases use a new method selectNodes.
     */
    @Deprecated
    public static List<DefaultElement> selectElements(Document document, String xPathString) {
        List<DefaultElement> elements = new ArrayList<>();
        // An expression that fails isXPathString, such as a bare "item" without a slash, gives an
        // empty list instead of an error.
        if (!isXPathString(xPathString)) {
            return elements;
        }
        try {
            if (StringUtils.isNotBlank(xPathString)) {
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }
            List result = document.createXPath(xPathString).selectNodes(document);
            for (Object item : result) {
                // Text, attribute and other non-element results are dropped here, which is why the
                // result type can be DefaultElement.
                if (item instanceof DefaultElement) {
                    elements.add((DefaultElement) item);
                }
            }
            return elements;
        } catch (Exception ex) {
            // xPathString already holds the rewritten expression at this point, so the message
            // shows what was actually evaluated.
            String errorMsg = String.format("Error while fetching elements from document by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    /**
     * Universal method to search dom-elements by type of Object or even combinations that has common ancestor (for instance,
     * DefaultElement and Text and Attribute and Namespace types that derive from Node interface).
     * <p>
     * If you search string values, then Text objects will be in the result list.
     * If you search attribute values, then Attribute objects will be in the result list.
     */
    public static <T> List<T> selectNodes(Document document, String xPathString) {
        if (!isXPathString(xPathString)) {
            return new ArrayList<>();
        }
        try {
            if (StringUtils.isNotBlank(xPathString)) {
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }
            // The raw list is returned through an unchecked conversion, so T must fit every node
            // type the expression can yield, or a ClassCastException appears when the caller reads
            // an item.
            return document.createXPath(xPathString).selectNodes(document);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while fetching nodes by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    public static List<String> selectElementsAsXML(byte[] xmlDocument, String xPathString) {
        List<String> elements = new ArrayList<>();
        if (!isXPathString(xPathString)) {
            return elements;
        }
        try {
            // Unlike the other selection methods, the expression is not rewritten. A parse failure
            // from parseDocument is caught below and wrapped a second time.
            Document document = parseDocument(xmlDocument);
            List result = document.createXPath(xPathString).selectNodes(document);
            for (Object item : result) {
                if (item instanceof DefaultElement) {
                    // Each matching element is serialized with asXML; non-element results are
                    // skipped.
                    elements.add(((DefaultElement) item).asXML());
                }
            }
            return elements;
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    public static String prettyPrintXML(String xmlFile) {
        // Defaults to trimming text before indenting.
        return prettyPrintXML(xmlFile, true);
    }

    public static String prettyPrintXML(String xmlFile, boolean trimWhitespacesBeforePrettyPrint) {
        try {
            // Without this step, getXmlDeclaration could not find the declaration at index 0.
            if (xmlFile.startsWith(UTF8_BOM)) {
                xmlFile = xmlFile.substring(1);
            }
            // Captured so the output carries the input's own declaration rather than the one the
            // serializers write.
            String xmlDeclaration = getXmlDeclaration(xmlFile);
            if (StringUtils.isNoneBlank(xmlDeclaration)) {
                // The newline puts the root element on its own line after the restored
                // declaration.
                xmlDeclaration = xmlDeclaration + "\n";
            }
            // Parsing and re-serializing here rejects malformed input with parseDocument's
            // IllegalArgumentException before the transformer runs.
            String normalized = normalizeXML(xmlFile.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8, trimWhitespacesBeforePrettyPrint);
            Source xmlInput = new StreamSource(new StringReader(normalized));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = XmlTransformerFactory.newInstance();
            transformerFactory.setAttribute("indent-number", 2);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
            String formattedXml = xmlOutput.getWriter().toString();
            Matcher formattedXmlMatcher = XML_DECLARATION_PATTERN.matcher(formattedXml);
            // A declaration written by the transformer is replaced by the original one, or removed
            // when the input had none. If the transformer wrote none, the original is prepended
            // when present.
            if (formattedXmlMatcher.find()) {
                formattedXml = formattedXmlMatcher.replaceFirst(xmlDeclaration);
            } else if (StringUtils.isNoneBlank(xmlDeclaration)) {
                formattedXml = xmlDeclaration + formattedXml;
            }
            return formattedXml;
        } catch (Exception ex) {
            // A null argument also ends up here, since it fails at startsWith inside the try.
            log.error("Error occurred while formatting xml: " + ex.getMessage(), ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * For example, "<?xml version=\"1.0\"?><a/>" gives "<?xml version=\"1.0\"?>", and input
     * without a leading declaration gives an empty string.
     */
    public static String getXmlDeclaration(String xmlFile) {
        Matcher xmlFileMatcher = XML_DECLARATION_PATTERN.matcher(xmlFile);
        boolean isContainXmlDeclaration = xmlFileMatcher.find();
        return isContainXmlDeclaration ? xmlFile.substring(xmlFileMatcher.start(), xmlFileMatcher.end()) : "";
    }

    public static String normalizeXML(byte[] sourceDocument) throws IOException {
        // Defaults to UTF-8 decoding and trimmed text.
        return normalizeXML(sourceDocument, StandardCharsets.UTF_8, true);
    }

    public static String normalizeXML(byte[] sourceDocument, Charset charset, boolean trimWhitespaces) throws IOException {
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }
        // Called outside the try, so malformed input raises parseDocument's
        // IllegalArgumentException directly.
        Document document = parseDocument(sourceDocument);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            OutputFormat format = new OutputFormat();
            // With trimming on, whitespace around text content is removed; the default
            // OutputFormat adds no indentation.
            format.setTrimText(trimWhitespaces);
            XMLWriter writer = new XMLWriter(baos, format);
            writer.write(document);
            // Closing flushes the writer, so all output is in baos before it is read.
            writer.close();
            // The written bytes are decoded with the given charset.
            return baos.toString(charset.name());
        }
    }

    public static boolean isValidXmlDocument(byte[] file) {
        try {
            // Quick pre-check: a non-empty array is rejected unless byte 0 or byte 3 is '<'. Index
            // 3 covers a document that starts with the three-byte UTF-8 byte order mark. An array
            // of one to three bytes that does not start with '<' throws on index 3, and the catch
            // turns that into false.
            if (file != null && file.length > 0 && file[0] != ("<").getBytes("UTF-8")[0] && file[3] != ("<").getBytes("UTF-8")[0]) {
                return false;
            }
            // A null or empty array skips the pre-check and fails in tryParseDocument, which
            // returns null.
            Document document = tryParseDocument(file);
            if (document != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static String extractValues(String xPath, byte[] payload) {
        // Parsed before the try, so a malformed payload raises parseDocument's exception without
        // being wrapped again. There is no isXPathString check, so an invalid expression fails in
        // the Dom4jXPath constructor and is wrapped below.
        Document document = parseDocument(payload);
        try {
            if (StringUtils.isNotBlank(xPath)) {
                xPath = xPath.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPath = xPath.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }
            Dom4jXPath path = new Dom4jXPath(xPath);
            // Uses XPath string conversion: a node-set yields the text of its first node in
            // document order, an empty set yields an empty string, and a number or boolean yields
            // its text form.
            return path.stringValueOf(document);
        } catch (Exception ex) {
            log.error(String.format("Error occurred while extracting values from the document by xpath %s", xPath), ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public static boolean isXPathString(String arg) {
        try {
            // Compiling with Jaxen is the syntax check. The slash test after it rejects
            // expressions such as "item" or "count(x)", which compile but are not paths.
            Dom4jXPath xPath = new Dom4jXPath(arg);
            if (!arg.contains("/")) {
                return false;
            }
            log.debug("'{}' - valid xPath", xPath.toString());
            return true;
        } catch (JaxenException ex) {
            return false;
        }
    }
}
