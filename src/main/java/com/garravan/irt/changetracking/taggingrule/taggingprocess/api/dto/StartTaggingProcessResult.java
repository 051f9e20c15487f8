/*
 * Holds the id of a started tagging process, which callers use to look up its state.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class StartTaggingProcessResult {
    private final String taggingProcessId;
}
