/*
 * Serializable bean holding an operation mapping's id and two ordered step lists, one for the
 * request and one for the response. Each step names a mapping and its kind.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI operation mapping: the mapping programs run in order for the request (and the response of
 * a synchronous interface).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class OperationMappingEntity implements Serializable {

    private DesignObjectID operationMappingId;
    /**
     * Both lists start empty, so a mapping with no response steps iterates over nothing instead of
     * hitting null.
     */
    private List<MappingStep> requestMappingSteps = new ArrayList<>();
    private List<MappingStep> responseMappingSteps = new ArrayList<>();

    /**
     * One entry of a step list. Its position in the list is its run order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class MappingStep implements Serializable {
        /** MESSAGE_MAPPING, XSLT or JAVA. */
        private String mappingType;
        private String mappingName;
    }
}
