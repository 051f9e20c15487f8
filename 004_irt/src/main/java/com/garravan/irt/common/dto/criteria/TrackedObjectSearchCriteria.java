/*
 * Holds the values used to filter a tracked-object search: an organization id kept by the parent
 * criteria class, plus optional lists, Boolean flags, a change date and a nested filter. Instances
 * come from the one-argument constructor, from builder(organizationId), which seeds the Lombok
 * builder with the organization id, or from copyTrackedObjectSearchCriteria. useAliveActualVersion
 * exists on both the object and its builder and sets the same two flags. The flags are Boolean
 * wrappers, so an unset flag is null, which is not the same as an explicit false.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrackedObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> objectTypes;
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    /**
     * This and the other Boolean flags stay null unless a builder call, a setter or
     * useAliveActualVersion sets them.
     */
    private Boolean isDeleted;
    private Boolean isLastObjects;
    private Boolean isActualVersion;
    private Boolean isFistObjects;
    private Boolean isReleasedVersions;
    private Boolean hasNullPayloadId;
    private List<String> groupIds;
    private List<String> trackedObjectIds;
    private List<String> objectNames;
    private List<String> objectDisplayedNames;
    private List<String> hashes;
    private List<String> externalIds;
    private List<String> externalVersionIds;
    private List<String> externalObjectAndSwcIds;
    private List<String> externalVersionAndSwcIds;
    private List<String> swcNames;
    private List<String> correlationExternalIds;
    private List<String> correlationExternalVersionIds;
    private List<String> versions;
    private Date fromLastChangeDate;
    private TrackedObjectFilter trackedObjectFilter;

    /**
     * Only the organization id is set. Every field of this class starts as null, and a caller
     * fills them through the setters.
     */
    public TrackedObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the static hiddenBuilder() and the builder from this constructor's
     * parameters. toBuilder = true also gives each instance a toBuilder() that starts from its
     * current values.
     */
    @Builder(toBuilder = true, builderMethodName = "hiddenBuilder")
    public TrackedObjectSearchCriteria(String organizationId, String agentId, List<RegistryType> registryTypes,
            List<TrackedObjectType> objectTypes, List<TrackedObjectType> excludedTrackedObjectTypes, Boolean isDeleted,
            Boolean isLastObjects, Boolean isActualVersion, Boolean isFistObjects, Boolean isReleasedVersions,
            Boolean hasNullPayloadId, List<String> groupIds, List<String> trackedObjectIds, List<String> objectNames,
            List<String> objectDisplayedNames, List<String> hashes, List<String> externalIds,
            List<String> externalVersionIds, List<String> externalObjectAndSwcIds,
            List<String> externalVersionAndSwcIds, List<String> swcNames, List<String> correlationExternalIds,
            List<String> correlationExternalVersionIds, List<String> versions, Date fromLastChangeDate,
            TrackedObjectFilter trackedObjectFilter) {
        // The organization id goes to the parent constructor, which Java requires to run before
        // any field assignment.
        super(organizationId);
        this.agentId = agentId;
        this.registryTypes = registryTypes;
        this.objectTypes = objectTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.isDeleted = isDeleted;
        this.isLastObjects = isLastObjects;
        this.isActualVersion = isActualVersion;
        this.isFistObjects = isFistObjects;
        this.isReleasedVersions = isReleasedVersions;
        this.hasNullPayloadId = hasNullPayloadId;
        this.groupIds = groupIds;
        this.trackedObjectIds = trackedObjectIds;
        this.objectNames = objectNames;
        this.objectDisplayedNames = objectDisplayedNames;
        this.hashes = hashes;
        this.externalIds = externalIds;
        this.externalVersionIds = externalVersionIds;
        this.externalObjectAndSwcIds = externalObjectAndSwcIds;
        this.externalVersionAndSwcIds = externalVersionAndSwcIds;
        this.swcNames = swcNames;
        this.correlationExternalIds = correlationExternalIds;
        this.correlationExternalVersionIds = correlationExternalVersionIds;
        this.versions = versions;
        this.fromLastChangeDate = fromLastChangeDate;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    /**
     * This is the public way in to the builder, and it sets organizationId first. For example,
     * builder("org1").agentId("a").build() reaches the constructor above with organization "org1",
     * agentId "a", and every other argument null.
     */
    public static TrackedObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder()
            .organizationId(organizationId);
    }

    /**
     * Overwrites both flags whatever they held before. For example, isDeleted TRUE becomes false
     * and isActualVersion null becomes true, while all other fields stay the same.
     */
    public void useAliveActualVersion() {
        this.isActualVersion = true;
        this.isDeleted = false;
    }

    /**
     * Makes a shallow copy. Each list, the Date and the filter object are assigned by reference,
     * so changing a list in the copy also changes it in the original. A null argument throws
     * NullPointerException at the first getter call.
     */
    public static TrackedObjectSearchCriteria copyTrackedObjectSearchCriteria(TrackedObjectSearchCriteria oldTrackedObjectSearchCriteria) {
        // Starts from the organization-id constructor and then copies the remaining fields one by
        // one through their setters.
        TrackedObjectSearchCriteria newTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(oldTrackedObjectSearchCriteria.getOrganizationId());
        newTrackedObjectSearchCriteria.setAgentId(oldTrackedObjectSearchCriteria.getAgentId());
        newTrackedObjectSearchCriteria.setRegistryTypes(oldTrackedObjectSearchCriteria.getRegistryTypes());
        newTrackedObjectSearchCriteria.setObjectTypes(oldTrackedObjectSearchCriteria.getObjectTypes());
        newTrackedObjectSearchCriteria.setExcludedTrackedObjectTypes(oldTrackedObjectSearchCriteria.getExcludedTrackedObjectTypes());
        newTrackedObjectSearchCriteria.setIsDeleted(oldTrackedObjectSearchCriteria.getIsDeleted());
        newTrackedObjectSearchCriteria.setIsLastObjects(oldTrackedObjectSearchCriteria.getIsLastObjects());
        newTrackedObjectSearchCriteria.setIsActualVersion(oldTrackedObjectSearchCriteria.getIsActualVersion());
        newTrackedObjectSearchCriteria.setIsFistObjects(oldTrackedObjectSearchCriteria.getIsFistObjects());
        newTrackedObjectSearchCriteria.setIsReleasedVersions(oldTrackedObjectSearchCriteria.getIsReleasedVersions());
        newTrackedObjectSearchCriteria.setHasNullPayloadId(oldTrackedObjectSearchCriteria.getHasNullPayloadId());
        newTrackedObjectSearchCriteria.setGroupIds(oldTrackedObjectSearchCriteria.getGroupIds());
        newTrackedObjectSearchCriteria.setTrackedObjectIds(oldTrackedObjectSearchCriteria.getTrackedObjectIds());
        newTrackedObjectSearchCriteria.setObjectNames(oldTrackedObjectSearchCriteria.getObjectNames());
        newTrackedObjectSearchCriteria.setObjectDisplayedNames(oldTrackedObjectSearchCriteria.getObjectDisplayedNames());
        newTrackedObjectSearchCriteria.setHashes(oldTrackedObjectSearchCriteria.getHashes());
        newTrackedObjectSearchCriteria.setExternalIds(oldTrackedObjectSearchCriteria.getExternalIds());
        newTrackedObjectSearchCriteria.setExternalVersionIds(oldTrackedObjectSearchCriteria.getExternalVersionIds());
        newTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(oldTrackedObjectSearchCriteria.getExternalObjectAndSwcIds());
        newTrackedObjectSearchCriteria.setExternalVersionAndSwcIds(oldTrackedObjectSearchCriteria.getExternalVersionAndSwcIds());
        newTrackedObjectSearchCriteria.setSwcNames(oldTrackedObjectSearchCriteria.getSwcNames());
        newTrackedObjectSearchCriteria.setCorrelationExternalIds(oldTrackedObjectSearchCriteria.getCorrelationExternalIds());
        newTrackedObjectSearchCriteria.setCorrelationExternalVersionIds(oldTrackedObjectSearchCriteria.getCorrelationExternalVersionIds());
        newTrackedObjectSearchCriteria.setVersions(oldTrackedObjectSearchCriteria.getVersions());
        newTrackedObjectSearchCriteria.setFromLastChangeDate(oldTrackedObjectSearchCriteria.getFromLastChangeDate());
        // Any field added to the class must also be copied here, or the copy will silently leave
        // it null.
        newTrackedObjectSearchCriteria.setTrackedObjectFilter(oldTrackedObjectSearchCriteria.getTrackedObjectFilter());
        return newTrackedObjectSearchCriteria;
    }

    /**
     * Because this class has the name Lombok would generate, Lombok adds its fields, setter
     * methods and build() into this class. That lets the method below change the builder's own
     * isActualVersion and isDeleted fields.
     */
    public static class TrackedObjectSearchCriteriaBuilder {

        /**
         * Sets the two pending builder values and returns the same builder so calls can chain. A
         * later isDeleted(...) or isActualVersion(...) call on the builder replaces these values
         * before build().
         */
        public TrackedObjectSearchCriteriaBuilder useAliveActualVersion() {
            this.isActualVersion = true;
            this.isDeleted = false;
            return this;
        }
    }
}
