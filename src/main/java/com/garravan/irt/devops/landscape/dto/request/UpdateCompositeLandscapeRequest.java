/*
 * Mutable, serializable request bean that reuses CreateBinaryLandscapeRequest for each hop. The
 * hop list starts empty rather than null, and previewMode starts false.
 */
package com.garravan.irt.devops.landscape.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * New settings of the binary landscapes of an existing composite landscape, in hop order. In
 * preview mode nothing is written.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateCompositeLandscapeRequest implements Serializable {

    /**
     * Names the existing composite landscape to change; the hops below replace its settings.
     */
    private String compositeLandscapeId;
    private String organizationId;
    private String requestedBy;
    private boolean previewMode;
    private List<CreateBinaryLandscapeRequest> binaryLandscapeRequests = new ArrayList<>();
}
