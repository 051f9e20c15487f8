/*
 * Carries the body of a public v1 search for integration objects and turns it into the internal
 * IntegrationObjectSearchCriteria. The caller supplies the organization id separately, so the
 * request body never sets it. toIntegrationObjectSearchCriteria passes every field on in
 * constructor order. On the way it converts the header through IntegrationObjectStructMapperV1 and
 * passes the four string lists through IrtUtils.nullIfEmpty.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Integration object search request")
public class IntegrationObjectsSearchRequestV1 {

    @Schema(nullable = true)
    private String agentId;
    @Schema(defaultValue = "[]")
    private List<String> integrationObjectIds;
    /**
     * Hidden from the generated schema, yet it keeps a setter and is still forwarded to the
     * criteria.
     */
    @Schema(hidden = true)
    private List<String> integrationObjectHashes;
    @Schema(defaultValue = "[]")
    private List<String> trackedObjectGroupIds;
    @Schema(nullable = true)
    private IntegrationObjectType objectType;
    /**
     * Hidden from the schema like the hashes, and it starts at 0, so a body that omits it sends 0
     * to the criteria.
     */
    @Schema(hidden = true)
    private Integer minTestCaseCount = 0;
    @Schema(nullable = true)
    private Boolean deleted;
    @Schema(description = "Add object data to the response")
    private boolean initObjectData;
    @Schema(description = "Add test configuration to the response")
    private boolean initTestConfiguration;
    @Schema(description = "Add recording configuration to the response")
    private boolean initRecordingConfiguration;
    @Schema(description = "Add count of recording requests (related to the integration object) to the response")
    private boolean countRecordingRequests;
    @Schema(description = "Used only for PRO objects and if initObjectData is true", nullable = true)
    private MessageHeaderIDV1 header;
    @Schema(description = "Used only for PRO objects and if initObjectData is true", defaultValue = "[]")
    private List<String> scenarioIds;

    /**
     * The argument order must match the IntegrationObjectSearchCriteria constructor. Three
     * adjacent lists and four adjacent booleans share a type, so a swap between them would still
     * compile.
     */
    public IntegrationObjectSearchCriteria toIntegrationObjectSearchCriteria(String organizationId) {
        MessageHeaderID messageHeaderID = IntegrationObjectStructMapperV1.INSTANCE.messageHeaderIDV1ToMessageHeaderID(header);
        return new IntegrationObjectSearchCriteria(
            organizationId,
            agentId,
            IrtUtils.nullIfEmpty(integrationObjectIds),
            IrtUtils.nullIfEmpty(integrationObjectHashes),
            IrtUtils.nullIfEmpty(trackedObjectGroupIds),
            objectType,
            minTestCaseCount,
            deleted,
            initObjectData,
            initTestConfiguration,
            initRecordingConfiguration,
            countRecordingRequests,
            messageHeaderID,
            IrtUtils.nullIfEmpty(scenarioIds)
        );
    }
}
