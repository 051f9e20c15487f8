/*
 * Carries the search criteria for composite landscapes, and Lombok supplies the builder, both
 * constructors, accessors, equals, hashCode and toString.
 */
package com.garravan.irt.dao.dto;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCompositeLandscapesRequest {

    private List<Platform> platforms;
    private List<String> compositeLandscapeIds;
    private String agentId;
    /**
     * Tag ids form a Set, so duplicates collapse.
     */
    private Set<String> tagIds;

}
