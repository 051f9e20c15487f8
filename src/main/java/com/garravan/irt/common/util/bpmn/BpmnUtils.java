/*
 * Edits a JDOM2 BPMN document in place. It first gathers the ids of all subprocess-like elements,
 * then marks every diagram shape that refers to one of those ids. The XPath lookups go through
 * XmlJdom2Utils.
 */
package com.garravan.irt.common.util.bpmn;

import com.garravan.irt.common.util.xml.XmlJdom2Utils;

import java.util.Set;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * BPMN 2.0 helpers working on JDOM2 documents.
 */
public final class BpmnUtils {

    /**
     * local-name() ignores namespace prefixes, so elements match whatever prefix the document
     * uses.
     */
    private static final String SUB_PROCESSES_XPATH =
        "//*[local-name()='subProcess' or local-name()='transaction' or local-name()='adHocSubProcess']";
    private static final String SHAPES_XPATH = "//*[local-name()='BPMNShape']";

    private BpmnUtils() {
    }

    /**
     * Marks the diagram shape of every subprocess as expanded (isExpanded="true"), so editors draw
     * the subprocess with its content instead of as a collapsed box.
     */
    public static void expandSubprocesses(Document document) {
        // Subprocesses without an id are skipped, since no shape could refer to them.
        Set<String> subProcessIds = XmlJdom2Utils.getElementsByXPath(document, SUB_PROCESSES_XPATH).stream()
            .map(subProcess -> subProcess.getAttributeValue("id"))
            .filter(id -> id != null)
            .collect(Collectors.toSet());
        // Without subprocesses the shape query is not run at all.
        if (subProcessIds.isEmpty()) {
            return;
        }
        for (Element shape : XmlJdom2Utils.getElementsByXPath(document, SHAPES_XPATH)) {
            // A shape with no bpmnElement gives null, which is never in the set. A matching
            // shape's existing isExpanded value is overwritten.
            if (subProcessIds.contains(shape.getAttributeValue("bpmnElement"))) {
                shape.setAttribute("isExpanded", "true");
            }
        }
    }

}
