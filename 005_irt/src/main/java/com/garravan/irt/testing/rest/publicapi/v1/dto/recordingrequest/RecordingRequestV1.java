/*
 * Public API v1 view of a recording request, filled by the mapper from the domain model. Lombok
 * generates the private fields, getters, setters and toString. The Schema annotations only shape
 * the OpenAPI documentation, where REQUIRED marks a field as mandatory in the published schema.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class RecordingRequestV1 {

    @Schema(requiredMode = REQUIRED)
    String id;

    @Schema(requiredMode = REQUIRED)
    String agentObjectId;

    String testingTemplateId;

    String testRunId;

    @Schema(requiredMode = REQUIRED)
    Date creationDate;

    @Schema(requiredMode = REQUIRED)
    String createdBy;

    /**
     * Primitive int, so it is never null and is 0 when not set.
     */
    @Schema(description = "Count of inbound messages for the recording request, copied from used recording configuration")
    int messageCount;

    /**
     * STARTED holds only for instances built outside the mapper, because the mapper always
     * overwrites state with the source value.
     */
    @Schema(requiredMode = REQUIRED)
    RecordingStatus state = RecordingStatus.STARTED;

    @Schema(description = "Used recording configuration")
    RecordingConfigurationV1 usedRecordingConfiguration;

    /**
     * Primitive boolean, so it defaults to false, which is also what the mapper writes when no
     * additional data exists.
     */
    @Schema(description = "Used only for PRO systems")
    boolean updateChannelsWithPassword;

    @Schema(description = "Fetch policy. Values: FUTURE_MESSAGES, HISTORIC_MESSAGES, MPL_IDS")
    FetchPolicyType fetchPolicy;

    @Schema(description = "Used only if fetchPolicy is HISTORIC_MESSAGES")
    HistoricLookupPeriod historicLookupPeriod;
}
