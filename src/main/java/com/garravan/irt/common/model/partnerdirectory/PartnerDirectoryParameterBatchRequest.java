/*
 * Groups saves and deletes of partner directory parameters into one request.
 */
package com.garravan.irt.common.model.partnerdirectory;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Several partner directory parameters to create or update on one agent, and the keys to delete.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PartnerDirectoryParameterBatchRequest {

    /**
     * Both lists start empty, so an unset side is an empty list rather than null.
     */
    private List<PartnerDirectoryParameterRequest> parametersToSave = new ArrayList<>();
    private List<PartnerDirectoryParameterKey> parametersToDelete = new ArrayList<>();
}
