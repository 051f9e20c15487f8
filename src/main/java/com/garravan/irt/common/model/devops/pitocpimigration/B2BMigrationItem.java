/*
 * Records which PI operation mapping group was migrated to which CPI agent, by whom and when, and
 * keeps extra request details as a JSON string. The string is parsed on first read into a cached
 * AdditionalData object. Edits to that object reach the string only after serializeAdditionalData
 * is called.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI operation mapping migrated to a CPI agent as a B2B scenario, with the request it was
 * migrated by.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class B2BMigrationItem extends AbstractEntity {

    private String organizationId;
    private String operationMappingGroupId;
    private String cpiAgentId;
    private Date creationDate;
    private String createdBy;
    private String additionalData;

    /**
     * The transient and JsonIgnore markers keep this parsed cache out of Java serialization and
     * JSON output, so only the string form is stored.
     */
    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Parses only when no cached object exists; AdditionalData::new is handed to readJson
            // as a supplier of a new empty instance.
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared first so the next getter call parses the new string instead of
        // returning the old object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Uses the getter, so an item never read is parsed first. Call it after editing the parsed
        // data and before storing the item.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private B2BMigrationRequestData b2bMigrationRequestData;
    }
}
