/*
 * Holds paging and filter values for tracked-object queries, tied to an organization id kept by
 * the parent class. An instance can come from the one-argument constructor plus setters, or from a
 * Lombok builder obtained through builder(organizationId), which presets the id. toBuilder lets an
 * existing instance be copied into a new builder. The useAliveActualVersion shortcut exists on
 * both the builder and the instance, and both versions set the same two flags.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrackedObjectPagePaginationSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> trackedObjectTypes;
    private Boolean isLastObjects;
    private Boolean isActualVersion;
    private String searchQuery;
    private Boolean isDeleted;
    private Boolean isReleasedVersions;

    private TrackedObjectFilter trackedObjectFilter;

    public TrackedObjectPagePaginationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the builder from this constructor's parameters. Naming the generated
     * factory method hiddenBuilder leaves the name builder free for the overload that demands an
     * organization id.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectPagePaginationSearchCriteria(String organizationId, List<String> agentIds, int countOfObjectsOnPage, int countOfSkippedObjects, List<RegistryType> registryTypes, List<TrackedObjectType> trackedObjectTypes, Boolean isLastObjects, Boolean isActualVersion, String searchQuery, Boolean isDeleted, Boolean isReleasedVersions, TrackedObjectFilter trackedObjectFilter) {
        super(organizationId);
        this.agentIds = agentIds;
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
        this.registryTypes = registryTypes;
        this.trackedObjectTypes = trackedObjectTypes;
        this.isLastObjects = isLastObjects;
        this.isActualVersion = isActualVersion;
        this.searchQuery = searchQuery;
        this.isDeleted = isDeleted;
        this.isReleasedVersions = isReleasedVersions;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    // Builder entry point that always starts with the mandatory organization id
    public static TrackedObjectPagePaginationSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    public static class TrackedObjectPagePaginationSearchCriteriaBuilder {

        /**
         * Lombok fills the rest of this declared builder class, so this method writes the same
         * builder fields that the constructor later receives. It returns the builder so it can be
         * chained with the generated setters.
         */
        public TrackedObjectPagePaginationSearchCriteriaBuilder useAliveActualVersion() {
            this.isActualVersion = true;
            this.isDeleted = false;
            return this;
        }
    }

    public void useAliveActualVersion() {
        this.isActualVersion = true;
        this.isDeleted = false;
    }
}
