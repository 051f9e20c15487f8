/*
 * Exception carrying the set of system ids that an import could not match to agents.
 * TaggingRuleDataExchangeService.importTaggingRules throws it before creating any rule, and
 * callers read the ids through the generated getter.
 */
package com.garravan.irt.changetracking.taggingrule.exception;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.Set;

import lombok.Getter;

/**
 * Thrown when imported tagging rules refer to system ids that have no agent in the organization.
 * The expected system ids are sent back to the client so it can map them to existing agents.
 */
@Getter
public class NotValidAgentsDuringTaggingRulesImportException extends ApplicationException {

    private final Set<String> expectedSystemIds;

    public NotValidAgentsDuringTaggingRulesImportException(String message, Set<String> expectedSystemIds) {
        super(message);
        this.expectedSystemIds = expectedSystemIds;
    }
}
