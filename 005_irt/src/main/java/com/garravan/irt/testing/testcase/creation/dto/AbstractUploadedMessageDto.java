/*
 * Describes one uploaded message for test case creation. JSON supplies file names, direction,
 * order number and a fourteen-digit GMT processing date, and Jackson deduces the concrete subtype
 * from which properties appear. The payload and dynamic configuration bytes are kept out of JSON
 * and set separately.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.testing.utils.ByteArray;

import java.util.Date;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(ProUploadedMessageDto.class),
    @JsonSubTypes.Type(CpiIFlowUploadedMessageDto.class),
    @JsonSubTypes.Type(B2BScenarioUploadedMessageDto.class)
})
@Getter
@Setter
@ToString
@Slf4j
public abstract class AbstractUploadedMessageDto {

    // One formatter instance is shared by all messages and reads "yyyyMMddHHmmss" text as GMT.
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss", TimeZone.getTimeZone("GMT"));

    // The JSON key "payload" holds a file name, while the payload bytes live in the ignored field
    // below.
    @JsonProperty("payload")
    protected String payloadFilename;

    @JsonProperty("dc")
    protected String dynamicConfigurationFilename;

    protected Direction direction;

    protected String orderNumber;

    protected String processingDate;

    @JsonIgnore
    private ByteArray payload;

    @JsonIgnore
    private ByteArray dynamicConfiguration;

    @JsonIgnore
    public Date getProcessingDateAsDate() {
        try {
            // Any exception during parsing is logged and turned into a null result rather than
            // thrown.
            return DATE_FORMAT.parse(processingDate);
        } catch (Exception ex) {
            log.warn("Couldn't format processing date: '{}'", processingDate);
            return null;
        }
    }

}
