/*
 * Returns two suggestion lists, tracked-object types and registry types; with no no-arg
 * constructor declared, instances come from the all-args constructor, which takes the lists in
 * field order.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.ctt.RegistryTypeShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectTypeShortInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class SuggestedTypesResponse {

    private List<TrackedObjectTypeShortInfo> suggestedTrackedObjectTypes;
    private List<RegistryTypeShortInfo> suggestedRegistryTypes;
}
