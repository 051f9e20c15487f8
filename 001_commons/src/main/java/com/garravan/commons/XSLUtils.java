/*
 * Rewrites the text content of an XML payload by generating an XSLT stylesheet from a map of old
 * to new values and running it with Saxon. Both the stylesheet and the payload are read through
 * createSaxSource, whose namespace-aware parser has external entities and external DTD loading
 * switched off. The generated stylesheet copies the document unchanged except in text nodes. There
 * the first occurrence of each key is replaced, with the keys applied in map iteration order.
 */
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.text.StringEscapeUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Slf4j
public class XSLUtils {

    private static final Pattern FORM_FEED = Pattern.compile("\f");

    public static byte[] updatePayloadWithMultipleValues(
        byte[] payload, Map<String, String> oldValueToNewValue) throws Exception {
        log.debug("#updatePayloadWithMultipleValues: oldValueToNewValue={}", oldValueToNewValue);
        String dynamicReplaceValuesXsl = createDynamicReplaceValuesXsl(oldValueToNewValue);
        return updatePayloadWithNewValueUsingExpression(payload, dynamicReplaceValuesXsl);
    }

    public static byte[] updatePayloadWithNewValueUsingExpression(byte[] payload, String xslFile)
        throws IOException, TransformerException {
        log.debug("#updatePayloadWithNewValueUsingExpression: xslFile={}", xslFile);
        // Created directly, so the stylesheet runs on Saxon whatever factory JAXP would otherwise
        // pick.
        TransformerFactory factory = new TransformerFactoryImpl();
        Transformer transformer = factory.newTransformer(createSaxSource(new InputSource(new StringReader(xslFile))));
        try (
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            SAXSource source = createSaxSource(new InputSource(byteArrayInputStream));
            StreamResult result = new StreamResult(byteArrayOutputStream);
            // The output encoding and indentation come from the stylesheet's xsl:output element.
            transformer.transform(source, result);
            return byteArrayOutputStream.toByteArray();
        }
    }

    private static SAXSource createSaxSource(InputSource inputSource) throws TransformerException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so the xsl: prefix resolves to the XSLT namespace and
            // the payload's namespaces survive the copy.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new SAXSource(parserFactory.newSAXParser().getXMLReader(), inputSource);
        } catch (ParserConfigurationException | SAXException ex) {
            // Parser setup errors are converted to TransformerException to fit the callers' throws
            // clauses.
            throw new TransformerException(ex);
        }
    }

    private static String createDynamicReplaceValuesXsl(Map<String, String> oldValueToNewValue) {

        StringBuilder xslBuilder = new StringBuilder();
        // This identity template copies every attribute and node, so attribute values are never
        // changed.
        xslBuilder.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">")
            .append("<xsl:output method=\"xml\" encoding=\"UTF-8\" indent=\"yes\"/>")
            .append("<xsl:template match=\"@*|node()\">").append("<xsl:copy>")
            .append("<xsl:apply-templates select=\"@*|node()\"/>").append("</xsl:copy>")
            .append("</xsl:template>");

        // One text() template applies the keys in turn, each to the text the previous one left
        xslBuilder.append("<xsl:template match=\"text()\" priority=\"1\"><xsl:variable name=\"v0\" select=\".\"/>");
        // For example, with {"foo": "bar"} the text "foo-foo" gives v1 = "bar-foo", because
        // substring-before and substring-after split only at the first match. Priority 1 lets this
        // template win over the identity template for text nodes.
        int index = 0;
        for (Map.Entry<String, String> entry : oldValueToNewValue.entrySet()) {
            // The key is placed in a single-quoted XPath literal inside a double-quoted attribute,
            // hence the doubled apostrophes and &quot;.
            String oldValue = entry.getKey().replace("&", "&amp;").replace("'", "''")
                .replace("<", "&lt;").replace("\"", "&quot;");
            // A form feed in the new value becomes the two characters backslash and f. Apostrophes
            // are doubled before XML escaping, so they reach the XPath literal doubled.
            String valueWithEscapedFormFeeds = FORM_FEED.matcher(entry.getValue())
                .replaceAll("\\\\f")
                .replace("'", "''");
            String newValue = StringEscapeUtils.escapeXml11(valueWithEscapedFormFeeds);

            // text names the previous variable before index is incremented, so the entry at
            // position i reads $v(i) and defines v(i+1).
            String text = "$v" + index++;
            xslBuilder.append(String.format("<xsl:variable name=\"v%d\"><xsl:choose><xsl:when test=\"contains(%s, '%s')\">", index, text, oldValue))
                .append("<xsl:value-of select=\"concat(")
                .append("substring-before(").append(text).append(", '")
                .append(oldValue)
                .append("'), '")
                .append(newValue)
                .append("', substring-after(").append(text).append(", '")
                .append(oldValue)
                .append("'))\"/>").append(String.format("</xsl:when><xsl:otherwise><xsl:value-of select=\"%s\"/></xsl:otherwise></xsl:choose></xsl:variable>", text));
        }
        // The last variable holds the result. With an empty map, index stays 0 and the text is
        // copied unchanged through $v0.
        xslBuilder.append(String.format("<xsl:value-of select=\"$v%d\"/></xsl:template>", index));

        xslBuilder.append("</xsl:stylesheet>");
        return xslBuilder.toString();
    }

    private static String escapeXPath(String input) {
        // For example, "it's" becomes concat('it', "'", 's'): the input is split at each
        // apostrophe and rejoined with a double-quoted one. Text without apostrophes is simply
        // single-quoted.
        if (!input.contains("'")) {
            return "'" + input + "'";
        }

        StringBuilder escaped = new StringBuilder("concat(");
        String[] parts = input.split("'");
        for (int i = 0; i < parts.length; i++) {
            escaped.append("'").append(parts[i]).append("'");
            if (i < parts.length - 1) {
                escaped.append(", \"'\", ");
            }
        }
        escaped.append(")");
        return escaped.toString();
    }
}
