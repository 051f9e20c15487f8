/*
 * Describes one recording request to create: the agent object to record, an optional existing
 * testing template or test run, and how messages are fetched. Several fields apply only to certain
 * system kinds or fetch policies, as their schema descriptions state. The class itself checks none
 * of these conditions, so consumers must ignore fields that do not apply.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RecordingRequestModelV1 {

    /**
     * This is the only field the schema marks as required; every other field may be absent.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentObjectId;
    private String testingTemplateId;
    private String testRunId;
    private String newTestingTemplateTitle;

    @Schema(description = "Configuration which will be used during recording process")
    private RecordingConfigurationV1 recordingConfiguration;

    /**
     * The field is a primitive, so a request that omits it reads as false rather than null.
     */
    @Schema(description = "Used only for PRO systems")
    private boolean updateChannelsWithPassword;

    @Schema(description = "Fetch policy. Values: FUTURE_MESSAGES, HISTORIC_MESSAGES, MPL_IDS (CPI only), FETCH_CHOSEN_MESSAGE_GROUPS (PRO only)")
    private FetchPolicyType fetchPolicy;

    @Schema(description = "Used only if fetchPolicy is HISTORIC_MESSAGES")
    private HistoricLookupPeriod historicLookupPeriod;

    @Schema(description = "Used only for Receiver Determination objects")
    private HistoricLookupPeriod dualStackHistoricLookupPeriod;

    @Schema(description = "Used only for CPI systems")
    private List<String> messageProcessingLogIds;

    @Schema(description = "Used only for PI systems")
    private List<String> rootMessageIds;

}
