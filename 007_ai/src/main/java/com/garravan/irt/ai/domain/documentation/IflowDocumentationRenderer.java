/*
 * Turns stored documentation text into plain text or HTML; the text is expected to be the JSON
 * that the prompt asks for, possibly wrapped in Markdown code fences. The String overloads parse
 * first and fall back to the raw text when parsing yields null, escaping it for HTML. The
 * IflowDocumentationJson overloads render the sections in a fixed order, leaving out a blank
 * purpose and any null or empty list.
 */
package com.garravan.irt.ai.domain.documentation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless domain helper for parsing and rendering stored iFlow documentation.
 * Converts the JSON-structured AI output to plain text or HTML.
 */
@Slf4j
public class IflowDocumentationRenderer {

    /**
     * A single shared instance is used for every call and is never reconfigured after it is
     * created.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * All members are static, so instances are not needed.
     */
    private IflowDocumentationRenderer() {
    }

    /**
     * Blank text and any parse failure both return null without rethrowing, so callers cannot tell
     * the two cases apart.
     */
    public static IflowDocumentationJson parse(String documentationText) {
        if (StringUtils.isBlank(documentationText)) {
            log.debug("#parse: documentationText is blank, returning null");
            return null;
        }
        try {
            String cleaned = stripMarkdownFences(documentationText);
            return OBJECT_MAPPER.readValue(cleaned, IflowDocumentationJson.class);
        } catch (Exception exception) {
            log.warn("#parse: failed to parse documentation as IflowDocumentationJson (length={}), returning null: {}", documentationText.length(), exception.getMessage());
            return null;
        }
    }

    public static String toPlainText(String documentationText) {
        IflowDocumentationJson json = parse(documentationText);
        if (json == null) {
            // When parsing fails the original text is returned unchanged, including null.
            return documentationText;
        }
        return toPlainText(json);
    }

    public static String toPlainText(IflowDocumentationJson json) {
        if (json == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(json.getPurpose())) {
            sb.append("Purpose: ").append(json.getPurpose());
        }
        appendListSection(sb, "Flow Overview", json.getFlowOverview());
        appendListSection(sb, "External Systems", json.getExternalSystems());
        appendListSection(sb, "Processing Logic and Transformations", json.getProcessingLogicAndTransformations());
        appendListSection(sb, "Error Handling", json.getErrorHandling());
        // Sections are separated by a blank line, and trimming removes the leading separator when
        // purpose is blank. For example, a blank purpose with flowOverview ["A"] gives "Flow
        // Overview:\n- A".
        return sb.toString().trim();
    }

    public static String toHtml(String documentationText) {
        IflowDocumentationJson json = parse(documentationText);
        if (json == null) {
            // A null input returns null rather than an empty string.
            return documentationText == null ? null : escapeHtml(documentationText);
        }
        return toHtml(json);
    }

    /**
     * Headings carry fixed numbers 1) to 5) even when earlier sections are left out. The output is
     * not trimmed, so without a purpose it begins with "<br><br>".
     */
    public static String toHtml(IflowDocumentationJson json) {
        if (json == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(json.getPurpose())) {
            sb.append("<strong>1) Purpose</strong><br>");
            sb.append(escapeHtml(json.getPurpose()));
        }
        appendHtmlListSection(sb, "2) Flow Overview", json.getFlowOverview());
        appendHtmlListSection(sb, "3) External Systems", json.getExternalSystems());
        appendHtmlListSection(sb, "4) Processing Logic and Transformations", json.getProcessingLogicAndTransformations());
        appendHtmlListSection(sb, "5) Error Handling", json.getErrorHandling());
        return sb.toString();
    }

    /**
     * Items are appended as they are, so a null item appears as "null" here, while escapeHtml
     * turns it into an empty list item in HTML.
     */
    private static void appendListSection(StringBuilder sb, String title, List<String> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        sb.append("\n\n").append(title).append(":");
        for (String item : items) {
            sb.append("\n- ").append(item);
        }
    }

    private static void appendHtmlListSection(StringBuilder sb, String title, List<String> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        sb.append("<br><br><strong>").append(title).append("</strong><br><ul>");
        for (String item : items) {
            sb.append("<li>").append(escapeHtml(item)).append("</li>");
        }
        sb.append("</ul>");
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand must be replaced first, or the entities added next would be escaped twice
        // into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Only text that starts with a fence is changed: the whole first line, including any language
     * tag such as "json", is removed, and a trailing fence is removed if present. For example,
     * "```json\n{}\n```" becomes "{}". If there is no newline, the leading fence stays.
     */
    private static String stripMarkdownFences(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("```")) {
            int firstNewline = trimmed.indexOf('\n');
            if (firstNewline != -1) {
                trimmed = trimmed.substring(firstNewline + 1);
            }
            if (trimmed.endsWith("```")) {
                trimmed = trimmed.substring(0, trimmed.length() - 3);
            }
            return trimmed.trim();
        }
        return trimmed;
    }
}
