/*
 * Carries what is needed to create a new integration flow in a package: its identifiers, texts,
 * package references and zipped bundle. Lombok generates the accessors, a builder and both
 * constructors, and toString leaves out the bundle bytes so a printed request stays short.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "bundledModel")
public class CreateIFlowRequest implements Serializable {

    /**
     * Artifact Id (technical name) of the new IFlow.
     */
    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    /**
     * The IFlow bundle (zip).
     */
    private byte[] bundledModel;
}
