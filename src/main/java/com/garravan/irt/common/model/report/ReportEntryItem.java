/*
 * Base for report items, holding what is known of one message of a test run: ids, result status,
 * title, processing type and stage, file type, content, partner and external id. Subclasses answer
 * isReceived, which tells received items, full or lazy, from missing ones.
 */
package com.garravan.irt.common.model.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One compared (or missing) message of a test run report row.
 */
@Getter
@Setter
@ToString
public abstract class ReportEntryItem implements Serializable {

    private String originMessageId;
    private String testRunResultId;
    private TestRunResultStatus testRunResultStatus;
    private String messageTitle;
    private ProcessingType processingType;
    private MessageProcessingStage stage;
    private FileType messageType;
    private String message;
    private String partner;
    private String externalMessageId;

    /**
     * Whether the test run produced the message.
     */
    @JsonIgnore
    public abstract boolean isReceived();
}
