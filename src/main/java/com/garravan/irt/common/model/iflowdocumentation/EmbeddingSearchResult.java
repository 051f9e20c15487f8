/*
 * One hit of a vector similarity search, naming the documentation, its tracked object and agent,
 * together with its distance to the query.
 */
package com.garravan.irt.common.model.iflowdocumentation;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of a vector similarity search: the documentation found and its distance to the query.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class EmbeddingSearchResult {

    private String documentationId;
    private String trackedObjectId;
    private String agentId;
    private double distance;
}
