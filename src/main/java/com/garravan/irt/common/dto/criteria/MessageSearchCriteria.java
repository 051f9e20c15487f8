/*
 * Collects the filters for a message search within one organization. It has id lists for test
 * cases, recording requests, groups and messages, and a list of object types. It also has single
 * values for order number, direction, processing stage, processing type, a temporary-message flag
 * and an external id. Instances come from the one-argument constructor plus setters, or from
 * builder(organizationId), whose build() runs the full constructor with null for each value not
 * given.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testCaseIds;
    private List<String> recordingRequestIds;
    private List<String> groupIds;
    private List<IntegrationObjectType> objectTypes;
    private String orderNumber;
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    /**
     * A boxed Boolean with three states: null when unset, true or false.
     */
    private Boolean tempMessage;
    private String externalId;
    private List<String> messageIds;

    public MessageSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok derives hiddenBuilder(), MessageSearchCriteriaBuilder and toBuilder() from this
     * constructor, whose parameters follow the order of the fields.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageSearchCriteria(
            String organizationId,
            List<String> testCaseIds,
            List<String> recordingRequestIds,
            List<String> groupIds,
            List<IntegrationObjectType> objectTypes,
            String orderNumber,
            Direction direction,
            MessageProcessingStage stage,
            ProcessingType processingType,
            Boolean tempMessage,
            String externalId,
            List<String> messageIds
    ) {
        super(organizationId);
        this.testCaseIds = testCaseIds;
        this.recordingRequestIds = recordingRequestIds;
        this.groupIds = groupIds;
        this.objectTypes = objectTypes;
        this.orderNumber = orderNumber;
        this.direction = direction;
        this.stage = stage;
        this.processingType = processingType;
        this.tempMessage = tempMessage;
        this.externalId = externalId;
        this.messageIds = messageIds;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static MessageSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
