/*
 * Edge subtype for message flows. It adds the adapter type, an ordered parameter map and a flag
 * that tells whether a template was found.
 */
package com.garravan.irt.devops.pitocpimigration.model.edge;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An edge to a receiver or from a sender: a message flow with the adapter settings (from the
 * channel's XSLT template) as its iFlow properties.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageFlowEdge extends CPIIFlowEdge {

    /** Adapter type, e.g. "JMS", "HTTP". */
    private String componentType;
    /**
     * A LinkedHashMap keeps the adapter parameters in the order they were added.
     */
    private Map<String, String> parameters = new LinkedHashMap<>();
    /** False when no XSLT template was found; the message flow is then skipped. */
    private boolean xsltFound = true;
}
