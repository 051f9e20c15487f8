/*
 * Per-process state that TaggingProcessManager stores and the Camel bean steps update: the request
 * that started the run, the current stage, and the per-rule counts filled in by
 * TaggingProcessExecutor.tagObjects.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one tagging process, kept in a Hazelcast map while it runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TaggingProcess extends AbstractProgressResult {

    private TaggingProcessStage stage;
    /**
     * Kept for the whole run because the later bean steps read the rule ids and the batch flag
     * from here, not from the Camel message.
     */
    private final TaggingRequest request;
    /**
     * Tagging rule name to number of objects carrying the rule's tag after the run.
     */
    private Map<String, Integer> taggingRuleNameToCountOfTaggedObjects = new LinkedHashMap<>();

    /**
     * The organization id is taken from the request, so each process belongs to the requester's
     * organization.
     */
    public TaggingProcess(String requestId, TaggingRequest request) {
        super(requestId, request.getOrganizationId());
        this.request = request;
    }
}
