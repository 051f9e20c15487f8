/*
 * Report row pairing a naming convention tag's id and name with the number of objects that carry
 * it.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A naming convention tag and how many objects carry it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NamingConventionRuleTagWithObjectsCount {

    private String tagId;
    private String tagName;
    private int objectsCount;
}
