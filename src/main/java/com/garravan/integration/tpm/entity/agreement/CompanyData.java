/*
 * Jackson bean for the company side of an agreement body, mixing plain string attributes with
 * IdWrapper references to its system instance, type system, sender and receiver identifiers and
 * contact person. Keys are written in UpperCamelCase, so shortName becomes ShortName, and only
 * non-null fields appear.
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

@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class CompanyData implements Serializable {

    private String id;
    private String name;
    private String shortName;
    private String role;
    private String selectedProfileType;
    private String parentId;
    private IdWrapper systemInstance;
    private IdWrapper typeSystem;
    private String typeSystemVersion;
    private IdWrapper idAsSender;
    private IdWrapper idAsReceiver;
    private IdWrapper contactPerson;
}
