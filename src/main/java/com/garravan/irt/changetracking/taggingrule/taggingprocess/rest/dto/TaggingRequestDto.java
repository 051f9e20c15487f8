/*
 * REST input for starting a tagging process. The rule id list starts empty rather than null, and
 * skipInitialSynchronization defaults to false.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.rest.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRequestDto {
    private List<String> taggingRuleIds = new ArrayList<>();
    private boolean skipInitialSynchronization;
}
