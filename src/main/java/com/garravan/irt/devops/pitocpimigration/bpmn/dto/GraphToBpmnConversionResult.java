/*
 * Holds the result of the graph-to-BPMN step and is built through the static of factory, which
 * takes the fields in declaration order. The fields are final, and toString leaves out the BPMN
 * XML so that logged results stay short.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The iFlow BPMN XML and the ids of the elements the migration needs afterwards.
 */
@Getter
@AllArgsConstructor(staticName = "of")
@ToString(exclude = "bpmnXml")
public class GraphToBpmnConversionResult {

    private final String bpmnXml;
    /** PI receiver info (MigrationUtils.buildPiReceiverInfo) to the id of its iFlow element. */
    private final Map<String, String> piReceiverInfoToIFlowElementId;
    private final String messageFlowIdOfRequestReplyRelatedToScheduler;
    private final String iflowElementIdAfterRequestReplyRelatedToScheduler;
}
