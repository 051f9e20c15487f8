/*
 * Holds a tracked-object search request read from JSON and turns it into a TrackedObjectFilter for
 * one organization, copying the paging, sorting and criteria fields alongside the organization id
 * the caller supplies.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class TrackedObjectsRequest {

    protected List<SortEntity> sortEntities;

    /**
     * Both counts are primitives, so a request that leaves them out arrives with 0 rather than
     * null.
     */
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;

    /**
     * Fields marked with JsonProperty bind to upper-case JSON keys such as "NAME"; the unmarked
     * fields bind under their Java property names.
     */
    @JsonProperty("NAME")
    private String name;
    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;
    @JsonProperty("SWC_NAME")
    private String swcName;

    @JsonProperty("OBJECT_TYPE")
    private String objectTypeName;
    @JsonProperty("REGISTRY_TYPE")
    private String registryTypeName;

    @JsonProperty("CHANGE_BY")
    private String changeBy;
    private List<TrackedObjectType> trackedObjectTypes;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    private List<String> tagIds;
    private boolean applyTagsFilterWithConjunction;

    /**
     * Arguments are passed by position, so this order must match the TrackedObjectFilter
     * constructor; swapping two of the adjacent String fields would still compile but put their
     * values in the wrong places.
     */
    public TrackedObjectFilter toTrackedObjectFilter(String organizationId) {
        return new TrackedObjectFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            name,
            displayedName,
            swcName,
            objectTypeName,
            registryTypeName,
            changeBy,
            trackedObjectTypes,
            registryTypes,
            excludedTrackedObjectTypes,
            tagIds,
            applyTagsFilterWithConjunction
        );
    }
}
