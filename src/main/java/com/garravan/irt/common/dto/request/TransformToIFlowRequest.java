/*
 * Lists the artifacts to transform; deleteInitialArtifacts is a primitive, false unless set, that
 * asks for the initial artifacts to be deleted as well.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransformToIFlowRequest {

    private List<CpiArtifact> cpiArtifacts;
    private boolean deleteInitialArtifacts;
}
