/*
 * Request for an object version under a type and agent id. The object is identified either by
 * objectName or by the externalId plus externalVersionId pair, and validate() enforces that rule
 * before use.
 */
package com.garravan.irt.changetracking.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class GetPreferredVersionOfObjectRequest {

    private String objectName;
    private TrackedObjectType objectType;
    private String agentId;
    private String externalId;
    private String externalVersionId;

    public void validate() {
        // The checks below register errors on this validator; the final
        // throwIfAtLeastOneErrorRegistered call reports them, so it must stay last.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "GetPreferredVersionOfObjectRequest is not valid: ");

        validator.requireObjectIsNotNull(objectType, "objectType is required");
        validator.requireStringIsNotBlank(agentId, "agentId is required");

        boolean hasObjectName = !StringUtils.isBlank(objectName);
        boolean hasExternalId = !StringUtils.isBlank(externalId);
        boolean hasExternalVersionId = !StringUtils.isBlank(externalVersionId);

        // StringUtils.isBlank treats null, empty and whitespace-only values alike. For example, a
        // blank objectName with a blank externalVersionId fails here and again in the next block,
        // which gives two errors.
        if (!hasObjectName) {
            validator.requireStringIsNotBlank(externalId, "externalId is required when objectName is missing");
            validator.requireStringIsNotBlank(externalVersionId, "externalVersionId is required when objectName is missing");
        }

        // When all three identifiers are set, both blocks are skipped and the request passes, even
        // though it identifies the object both ways.
        if (!hasExternalId || !hasExternalVersionId) {
            validator.requireStringIsNotBlank(objectName, "objectName is required when externalId or externalVersionId is missing");
        }

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
