/*
 * Immutable, builder-made result of a composite landscape update: the updated landscape, its
 * object name mappings and the technical tags of its items. Fields not set on the builder stay
 * null.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class UpdateCompositeLandscapeResponse {

    private CompositeLandscape updatedCompositeLandscape;
    private List<ObjectAcrossTheBranchOfCompositeLandscape> objectNameMappingAcrossTheCompositeLandscape;
    private List<Tag> landscapeItemTechnicalTags;
}
