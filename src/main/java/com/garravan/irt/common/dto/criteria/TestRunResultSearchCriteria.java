/*
 * Holds the filters for a test run result search within one organization. These are test run and
 * expected message id lists, single ids and hashes, an order number, a processing stage, a result
 * status and an external id, all null until set through the setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestRunResultSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private String groupId;
    private List<String> expectedMessageIds;
    private String inboundMessageId;
    private String receiverHash;
    private String orderNumber;
    private MessageProcessingStage stage;
    private TestRunResultStatus resultStatus;
    private String externalId;

    public TestRunResultSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
