/*
 * Wraps an alias in a Properties object, written as PascalCase JSON, and leaves out a null
 * Properties.
 */
package com.garravan.integration.tpm.entity.agreement;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * {"Properties": {"Alias": "..."}}
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class AliasWrapper implements Serializable {

    private AliasProperties properties;

    /**
     * Carries its own JsonNaming because the outer class's annotation does not reach a nested
     * class; without it, alias would be written in lowercase.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class AliasProperties implements Serializable {
        private String alias;
    }
}
