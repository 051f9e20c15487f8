/*
 * Binds the filter fields of a v1 message search request and turns them into the internal
 * MessageSearchCriteria for one organization. Per the class schema description, a null field adds
 * no condition, so any value of it matches.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class MessagesSearchRequestV1 {

    private List<String> testCaseIds;

    private List<String> recordingRequestIds;

    private String groupId;

    private String orderNumber;

    private Direction direction;

    private MessageProcessingStage stage;

    private ProcessingType processingType;

    /**
     * Hidden fields are left out of the OpenAPI docs but still have setters and are still passed
     * into the criteria.
     */
    @Schema(hidden = true)
    private Boolean tempMessage;

    @Schema(hidden = true)
    private String externalId;

    private List<String> messageIds;

    private List<IntegrationObjectType> objectTypes;

    /**
     * The single groupId is wrapped in a one-element list because the criteria take a list. For
     * example, "g1" becomes ["g1"], while null stays null so that no group filter applies. The
     * constructor arguments are positional, so their order must match MessageSearchCriteria.
     */
    public MessageSearchCriteria toMessageSearchCriteria(String organizationId) {
        List<String> groupIds = groupId != null ? Collections.singletonList(groupId) : null;
        return new MessageSearchCriteria(
            organizationId,
            testCaseIds,
            recordingRequestIds,
            groupIds,
            objectTypes,
            orderNumber,
            direction,
            stage,
            processingType,
            tempMessage,
            externalId,
            messageIds
        );
    }
}
