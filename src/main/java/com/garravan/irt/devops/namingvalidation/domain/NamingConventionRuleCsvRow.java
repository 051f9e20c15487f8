/*
 * Mutable bean for one parsed naming convention rule, filled by
 * NamingConventionRuleCsvRowConverter.toRow.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One rule: objects of objectType whose name contains every name key get the tag "name".
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class NamingConventionRuleCsvRow implements Serializable {

    private String name;
    private String objectType;
    private List<String> nameKeys = new ArrayList<>();
    private String tagId;

    /**
     * A plain, case-sensitive substring test with the keys in any order. Keys [IF, ORD] match
     * "IF_ORDER" but not "if_order", and a row with no keys matches every non-null name.
     */
    public boolean matches(String objectName) {
        return objectName != null && nameKeys.stream().allMatch(objectName::contains);
    }
}
