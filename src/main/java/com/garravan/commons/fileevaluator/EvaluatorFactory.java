/*
 * Maps an EvaluatorType to an Evaluator with no state, implemented as a method reference. XPATH
 * parses the payload as XML through XMLUtils, binds every prefixed namespace found in the document
 * and evaluates the expression as a boolean. REGEX decodes the payload as UTF-8 and searches it.
 * Bad expressions surface as IllegalArgumentException in both cases.
 */
package com.garravan.commons.fileevaluator;

import com.garravan.commons.XMLUtils;
import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * Creates the evaluator for a condition type.
 */
public final class EvaluatorFactory {

    private EvaluatorFactory() {
    }

    /**
     * A null type throws NullPointerException.
     */
    public static Evaluator createEvaluatorFactoryAccordingToConditionType(EvaluatorType evaluatorType) {
        // The returned method references capture nothing, so one evaluator can be reused across
        // payloads.
        return switch (evaluatorType) {
            case XPATH -> EvaluatorFactory::evalXPath;
            case REGEX -> EvaluatorFactory::evalRegex;
        };
    }

    /**
     * The payload must be XML. The expression's result is converted as by XPath's boolean(): a
     * non-empty node-set, a non-empty string or a non-zero number is true. Prefixes in the
     * expression resolve to the namespaces the document itself declares (the first declaration of
     * a prefix wins).
     */
    private static boolean evalXPath(String expression, byte[] payload) {
        if (StringUtils.isBlank(expression)) {
            throw new IllegalArgumentException("XPath expression must be not blank");
        }
        Document document = XMLUtils.parseDocument(payload);
        try {
            Dom4jXPath xPath = new Dom4jXPath(expression);
            // The namespace map is rebuilt from each payload, so one expression may resolve a
            // prefix differently in documents that bind it to different URIs.
            xPath.setNamespaceContext(new SimpleNamespaceContext(collectNamespaces(document.getRootElement(), new HashMap<>())));
            return xPath.booleanValueOf(document);
        } catch (JaxenException ex) {
            throw new IllegalArgumentException(String.format("Invalid XPath expression '%s': %s", expression, ex.getMessage()), ex);
        }
    }

    /**
     * Walks the element tree depth-first in document order; putIfAbsent keeps the first URI seen
     * for a prefix, and empty prefixes (default namespaces) are left out, so they can't be named
     * in the expression.
     */
    private static Map<String, String> collectNamespaces(Element element, Map<String, String> prefixToUri) {
        for (Object declared : element.declaredNamespaces()) {
            Namespace namespace = (Namespace) declared;
            if (StringUtils.isNotEmpty(namespace.getPrefix())) {
                prefixToUri.putIfAbsent(namespace.getPrefix(), namespace.getURI());
            }
        }
        for (Iterator<?> children = element.elementIterator(); children.hasNext(); ) {
            collectNamespaces((Element) children.next(), prefixToUri);
        }
        return prefixToUri;
    }

    /**
     * The payload is read as UTF-8 text and matches when the pattern is found anywhere in it.
     */
    private static boolean evalRegex(String expression, byte[] payload) {
        if (StringUtils.isEmpty(expression)) {
            throw new IllegalArgumentException("Regular expression must be not empty");
        }
        // A null payload is searched as empty text, so only a pattern that can match an empty
        // string, such as "^", returns true.
        String text = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
        // find() accepts a match anywhere, so "UN" is found in "xUNB"; the pattern is compiled
        // again on every call.
        return Pattern.compile(expression).matcher(text).find();
    }
}
