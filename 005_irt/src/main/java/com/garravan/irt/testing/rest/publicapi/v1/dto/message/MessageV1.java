/*
 * Defines the message record that the public v1 REST API exposes, as a Lombok bean whose fields
 * are documented through OpenAPI schema annotations. The fields that apply to every message come
 * first, then two groups whose schema descriptions tie them to PRO or CPI systems, then an error
 * text. The class only carries data and holds no logic of its own.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Lombok generates a getter and a setter for each field, and a toString that prints every field,
 * including the full message body and the serialized configuration strings.
 */
@Getter
@Setter
@ToString
public class MessageV1 {

    /**
     * The REQUIRED mode only marks the field as required in the generated OpenAPI schema; nothing
     * in this class rejects a null value.
     */
    @Schema(requiredMode = REQUIRED)
    private String id;

    /**
     * testCaseId and recordingRequestId carry no REQUIRED mode, so the schema lets a message omit
     * either of them.
     */
    private String testCaseId;

    private String recordingRequestId;

    @Schema(requiredMode = REQUIRED)
    private String groupId;

    @Schema(requiredMode = REQUIRED)
    private String orderNumber;

    @Schema(requiredMode = REQUIRED)
    private IntegrationObjectType objectType;

    @Schema(requiredMode = REQUIRED)
    private Direction direction;

    @Schema(requiredMode = REQUIRED)
    private MessageProcessingStage stage;

    @Schema(requiredMode = REQUIRED)
    private ProcessingType processingType;

    @Schema(requiredMode = REQUIRED)
    private FileType messageType;

    @Schema(requiredMode = REQUIRED)
    private Date creationDate;

    @Schema(requiredMode = REQUIRED)
    private String createdBy;

    private String payloadId;

    private Platform sourceSystemPlatform;

    private String externalId;

    private String message;

    private String partner;

    private String contentType;

    /**
     * The PRO and CPI descriptions are documentation only; the class never checks
     * sourceSystemPlatform, so any of these fields can be set on any message.
     */
    @Schema(description = "Used only for PRO systems")
    private String refToMessageId;

    @Schema(description = "Used only for PRO systems")
    private String correlationId;

    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 from;

    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 to;

    @Schema(description = "Used only for PRO systems")
    private DesignObjectIDV1 interfaceInfo;

    @Schema(description = "Used only for PRO systems")
    private String serializedDynamicConfiguration;

    @Schema(description = "Used only for CPI systems")
    private String modelStepId;

    /**
     * The boxed Integer lets childCount stay null when it is absent, instead of reading as 0.
     */
    @Schema(description = "Used only for CPI systems")
    private Integer childCount;

    @Schema(description = "Used only for CPI systems")
    private String branchId;

    @Schema(description = "Used only for CPI systems")
    private String activity;

    @Schema(description = "Used only for CPI systems")
    private String splitIndex;

    @Schema(description = "Used only for CPI systems")
    private String multicastIndex;

    @Schema(description = "Used only for CPI systems")
    private String garravanSplitIndex;

    @Schema(description = "Used only for CPI systems")
    private String garravanMulticastIndex;

    @Schema(description = "Used only for CPI systems")
    private String iflowTechnicalName;

    @Schema(description = "Used only for CPI systems")
    private String serializedTraceMessageProperties;

    /**
     * The schema leaves errorMessage optional.
     */
    private String errorMessage;
}
