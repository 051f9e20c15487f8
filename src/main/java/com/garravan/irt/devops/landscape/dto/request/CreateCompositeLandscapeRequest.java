/*
 * Mutable, serializable request bean for creating a composite landscape. The hop list starts as an
 * empty list rather than null, and previewMode starts false, so a request writes unless preview is
 * set explicitly.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A composite landscape to create from its binary landscapes, in hop order. In preview mode
 * nothing is written.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateCompositeLandscapeRequest implements Serializable {

    private String newCompositeLandscapeId;
    private String organizationId;
    private String requestedBy;
    private Platform platform;
    private TransportWorkflow transportWorkflow;
    private boolean previewMode;
    /**
     * Order matters: each element is one hop, listed in hop order.
     */
    private List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests = new ArrayList<>();
}
