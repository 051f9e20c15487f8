/*
 * Request to create or change one partner directory parameter on an agent; type tells which kind
 * of parameter it carries.
 */
package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates or changes one partner directory parameter (string or binary) on an agent.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"value", "payload"})
public class PartnerDirectoryParameterRequest {

    private String agentId;
    private String pid;
    private String id;
    private TrackedObjectType type;

    /**
     * Value of a string parameter.
     */
    private String value;

    /**
     * Content of a binary parameter and its content type.
     */
    private byte[] payload;
    // Content type of the binary payload; value and payload are both left out of toString, so
    // logging a request prints neither.
    private String contentType;

    private String namespace;
    private String transportRequestId;
}
