/*
 * Plain bean carrying every editable rule field plus the integration links; UpdateRuleRequest
 * extends it, and RuleStructMapperImpl.copyRuleFields copies the rule fields one by one, so a new
 * rule field here must also be added there to reach the Rule.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A new alerting rule. The rule fields are copied into a Rule by RuleStructMapper; the external
 * integrations are linked by id, and new e-mail integrations are created first and then linked.
 */
@Getter
@Setter
@ToString
public class CreateRuleRequest {

    private String consumerId;
    private String subject;
    private String message;
    private String xpath;
    private int stepNum;
    private int criticality;
    /**
     * Excluded from toString so the test XML text stays out of the request's string form.
     */
    @ToString.Exclude
    private String testXml;
    private AlertStatus initialStatus;
    private int muteSimilarNotificationsPeriod;
    private boolean doNotSendNotificationsAutomatically;
    private boolean doNotSendNotificationsForMessagesWithRetryStatusImmediately;
    private int periodAfterWhichMessageWithRetryStatusIsConsideredHandled;
    /**
     * Copied into the rule and serialized there only when non-null.
     */
    private Rule.AdditionalData additionalData;

    /**
     * Both integration lists start empty, so a request without integrations yields empty lists
     * rather than null; they are not rule fields and are not copied by the mapper.
     */
    private List<String> externalIntegrationIds = new ArrayList<>();
    private List<CreateOrUpdateExternalIntegrationRequest> newEmailExternalIntegrations = new ArrayList<>();
}
