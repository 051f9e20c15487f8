/*
 * Persists a license item whose content is stored as a JSON string in licenseItemData, with
 * objectLicense acting as a lazily parsed cache of that string that JSON output skips.
 * getObjectLicense parses the string through the shared jsonMapper on first access.
 * setLicenseItemData drops the cache, so the next read reparses the new text. After an
 * ObjectLicense is changed in memory, serializeLicenseItemData must be called to write it back
 * into licenseItemData; until then the stored string is stale. Failures in either direction are
 * wrapped in the module's data serialization exceptions.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.ObjectLicense;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * Persisted license item of a tracked object.
 */
@Getter
@Setter
@ToString(callSuper = true)
@FieldDefaults(level = PRIVATE)
public class IrtLicenseItem extends AbstractEntity {

    String licenseId;
    String systemId;
    String objectHash;
    String licenseItemData;

    @JsonIgnore
    String organizationId;

    @JsonIgnore
    ObjectLicense objectLicense;

    String trackedObjectId;
    String objectName;
    String displayedName;
    String initiator;
    String reactor;
    TrackedObjectType objectType;
    /**
     * New items start inactive unless a caller sets the flag.
     */
    boolean active = false;

    /**
     * Ignored for JSON so Jackson does not write the object into itself through this self
     * reference.
     */
    @JsonIgnore
    public IrtLicenseItem getSelf() {
        return this;
    }

    public static String serializeObjectLicense(ObjectLicense objectLicense) {
        try {
            return jsonMapper.writeValueAsString(objectLicense);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing objectLicense %s for IrtLicense model.", objectLicense), ex);
        }
    }

    public static ObjectLicense deserializeLicenseItemData(String licenseItemData) {
        try {
            return jsonMapper.readValue(licenseItemData, ObjectLicense.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing licenseItemData %s for IrtLicense model.", licenseItemData), ex);
        }
    }

    /**
     * The parse runs only while the cache is empty; the parsed result is reused until
     * setLicenseItemData resets it.
     */
    public ObjectLicense getObjectLicense() {
        if (objectLicense == null) {
            objectLicense = deserializeLicenseItemData(licenseItemData);
        }
        return objectLicense;
    }

    /**
     * Clearing the cache before storing the new string keeps getObjectLicense from returning an
     * object parsed from the old text.
     */
    public void setLicenseItemData(String licenseItemData) {
        this.objectLicense = null;
        this.licenseItemData = licenseItemData;
    }

    public void serializeLicenseItemData() {
        // Reads through getObjectLicense, so an item that was never parsed is round-tripped from
        // its current string.
        this.licenseItemData = serializeObjectLicense(getObjectLicense());
    }
}
