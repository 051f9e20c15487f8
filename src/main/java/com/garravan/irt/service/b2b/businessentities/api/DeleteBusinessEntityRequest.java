/*
 * Holds the ids of the business entities to delete and an optional parent company id. Validation
 * rejects the request when the id list is empty; because the list starts as an empty ArrayList, a
 * request that never sets it also fails validation.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Deletes business entities (TPM object ids) of one type; subsidiaries need their company id.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DeleteBusinessEntityRequest extends AbstractBusinessEntityRequest {

    private List<String> businessEntityIds = new ArrayList<>();
    private String parentCompanyId;

    @Override
    public void validate() {
        Validator<IllegalArgumentException> validator = createValidator();
        // Errors are collected first and thrown together by the next call, so this check alone
        // decides whether validate() throws; parentCompanyId is not checked here.
        validator.requireCollectionIsNotEmpty(businessEntityIds, "businessEntityIds must not be empty");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
