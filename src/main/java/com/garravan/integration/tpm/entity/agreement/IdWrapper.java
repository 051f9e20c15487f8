/*
 * Jackson reference made of an id and an optional Label, built through static factories that each
 * create a fresh wrapper and, where label values are given, a fresh Label holding only those
 * values. Because nulls are skipped, createFromIdAndLabelName("42", "Acme") serializes as
 * {"Id":"42","Label":{"Name":"Acme"}}.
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
 * {"Id": "...", "Label": {...}} reference used in agreement bodies.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class IdWrapper implements Serializable {

    private String id;
    private Label label;

    /**
     * Sets only the id and leaves label null, so the result serializes as {"Id": ...} alone.
     */
    public IdWrapper(String id) {
        this.id = id;
    }

    public static IdWrapper createFromId(String id) {
        return new IdWrapper(id);
    }

    public static IdWrapper createFromIdAndLabelName(String id, String name) {
        IdWrapper idWrapper = new IdWrapper(id);
        // A new Label on every call, so wrappers never share one and setting a value on one
        // wrapper's label leaves the others unchanged.
        idWrapper.setLabel(new Label());
        idWrapper.getLabel().setName(name);
        return idWrapper;
    }

    public static IdWrapper createFromIdAndLabelNameAndLabelPurpose(String id, String name, String purpose) {
        // Built on createFromIdAndLabelName so the Label already exists before setPurpose; a
        // wrapper from the plain constructor would return a null label here.
        IdWrapper idWrapper = createFromIdAndLabelName(id, name);
        idWrapper.getLabel().setPurpose(purpose);
        return idWrapper;
    }

    public static IdWrapper createFromIdAndLabelNameAndLabelSchemaCodeAndLabelSchemaNameAndLabelAlias(
        String id, String name, String schemaCode, String schemaName, String alias
    ) {
        IdWrapper idWrapper = createFromIdAndLabelName(id, name);
        // The schema values and alias go onto the label that already holds the name, and any of
        // them passed as null is left out of the JSON.
        idWrapper.getLabel().setSchemaCode(schemaCode);
        idWrapper.getLabel().setSchemaName(schemaName);
        idWrapper.getLabel().setAlias(alias);
        return idWrapper;
    }

    public static IdWrapper createFromIdAndLabelShortName(String id, String shortName) {
        IdWrapper idWrapper = new IdWrapper(id);
        // This label carries only ShortName, not Name.
        idWrapper.setLabel(new Label());
        idWrapper.getLabel().setShortName(shortName);
        return idWrapper;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class Label implements Serializable {
        private String name;
        private String shortName;
        private String purpose;
        private String schemaCode;
        private String schemaName;
        private String alias;
    }
}
