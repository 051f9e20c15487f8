/*
 * Collects the filters and loading flags for an integration object search within one organization.
 * Callers create it in one of three ways: the one-argument constructor and setters, the public
 * fourteen-argument constructor, or builder(organizationId). The builder path goes through a
 * private constructor that delegates to the fourteen-argument one and then sets technicalName, the
 * only field that constructor does not take. Outside the builder, technicalName can only be set
 * through its setter.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IntegrationObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private List<String> integrationObjectIds;
    private List<String> integrationObjectHashes;
    private List<String> trackedObjectGroupIds;
    private IntegrationObjectType objectType;
    /**
     * The boxed Integer and Boolean fields can stay null, unlike the primitive init and count
     * flags below, which are false unless set.
     */
    private Integer minTestCaseCount;
    private Boolean deleted;
    private boolean initObjectData;
    private boolean initTestConfiguration;
    private boolean initRecordingConfiguration;
    private boolean countRecordingRequests;
    private MessageHeaderID header;
    private List<String> scenarioIds;
    private String technicalName;

    public IntegrationObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok builds hiddenBuilder(), the IntegrationObjectSearchCriteriaBuilder and toBuilder() on
     * this private constructor. For example, builder("org").technicalName("X").build() calls it
     * with null lists and false flags, passes all but technicalName on, and sets technicalName
     * last.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    private IntegrationObjectSearchCriteria(
            String organizationId,
            String agentId,
            List<String> integrationObjectIds,
            List<String> integrationObjectHashes,
            List<String> trackedObjectGroupIds,
            IntegrationObjectType objectType,
            Integer minTestCaseCount,
            Boolean deleted,
            boolean initObjectData,
            boolean initTestConfiguration,
            boolean initRecordingConfiguration,
            boolean countRecordingRequests,
            MessageHeaderID header,
            List<String> scenarioIds,
            String technicalName
    ) {
        this(organizationId, agentId, integrationObjectIds, integrationObjectHashes, trackedObjectGroupIds,
                objectType, minTestCaseCount, deleted, initObjectData, initTestConfiguration,
                initRecordingConfiguration, countRecordingRequests, header, scenarioIds);
        // This assignment has to follow the delegating call, because a constructor's this(...)
        // call must come first.
        this.technicalName = technicalName;
    }

    public IntegrationObjectSearchCriteria(
            String organizationId,
            String agentId,
            List<String> integrationObjectIds,
            List<String> integrationObjectHashes,
            List<String> trackedObjectGroupIds,
            IntegrationObjectType objectType,
            Integer minTestCaseCount,
            Boolean deleted,
            boolean initObjectData,
            boolean initTestConfiguration,
            boolean initRecordingConfiguration,
            boolean countRecordingRequests,
            MessageHeaderID header,
            List<String> scenarioIds
    ) {
        // Takes every field except technicalName, which stays null on this path.
        super(organizationId);
        this.agentId = agentId;
        this.integrationObjectIds = integrationObjectIds;
        this.integrationObjectHashes = integrationObjectHashes;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.objectType = objectType;
        this.minTestCaseCount = minTestCaseCount;
        this.deleted = deleted;
        this.initObjectData = initObjectData;
        this.initTestConfiguration = initTestConfiguration;
        this.initRecordingConfiguration = initRecordingConfiguration;
        this.countRecordingRequests = countRecordingRequests;
        this.header = header;
        this.scenarioIds = scenarioIds;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static IntegrationObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
