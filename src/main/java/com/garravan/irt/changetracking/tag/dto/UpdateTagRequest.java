/*
 * Input of TagService.updateTag: the id selects the tag, and the name (trimmed, must not be blank)
 * and description replace its values.
 */
package com.garravan.irt.changetracking.tag.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class UpdateTagRequest {
    private String id;
    private String name;
    private String description;
}
