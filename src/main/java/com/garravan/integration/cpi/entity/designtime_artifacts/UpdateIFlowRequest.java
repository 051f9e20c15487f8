/*
 * Carries the data for re-uploading an existing integration flow bundle and is built through the
 * Lombok builder, as the create request is; toString omits the bundle bytes. The primitive
 * uploadDraftVersion defaults to false, so a builder call that never sets it takes the
 * save-as-new-version path.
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
public class UpdateIFlowRequest implements Serializable {

    /**
     * Artifact Id of the IFlow to update.
     */
    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    /**
     * true keeps the upload as draft; false also saves it as a new version.
     */
    private boolean uploadDraftVersion;
    private byte[] bundledModel;
}
