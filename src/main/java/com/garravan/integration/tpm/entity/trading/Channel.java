/*
 * Jackson bean for a channel of a System, with id, name, alias and direction strings read from
 * UpperCamelCase keys; unknown keys are ignored.
 */
package com.garravan.integration.tpm.entity.trading;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Channel implements Serializable {

    private String id;
    private String name;
    private String alias;
    /**
     * Kept as free text, with no set of allowed values enforced here.
     */
    private String direction;
}
