/*
 * Mutable pair of column name and direction; the all-arguments constructor takes (columnName,
 * sortDirection), and a null direction is later turned into ASC by
 * validateSortEntitiesColumnNames.
 */
package com.garravan.irt.common.dto.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One ORDER BY item of a filter: a column name (one of the filter's possible column names) and a
 * direction.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SortEntity {

    private String columnName;
    private SortDirection sortDirection;

    public enum SortDirection {
        ASC,
        DESC
    }
}
