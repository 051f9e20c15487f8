/*
 * Table of channel parameter value replacements, where each row names a parameter and a source
 * value to be replaced by a target value.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Values of PI channel parameters that are replaced by other values in the migrated iFlows.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ParameterValueReplacementTable implements Serializable {

    /**
     * Starts empty rather than null; the setter replaces the whole list.
     */
    private List<Row> rows = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class Row implements Serializable {
        private String parameterName;
        private String sourceValue;
        private String targetValue;
    }
}
