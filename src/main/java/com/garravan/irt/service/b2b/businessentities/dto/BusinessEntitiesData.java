/*
 * Mutable holder that groups three result collections for one response. Lombok generates getters,
 * setters, toString, an empty constructor and an all-fields constructor whose arguments follow the
 * field order below.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.service.b2b.b2bobjects.dto.BusinessEntityShortInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Business entities of an agent of the requested types, the subsidiaries by company group id, and
 * the type systems known to the TPM tenant.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BusinessEntitiesData {
    private List<BusinessEntityShortInfo> businessEntities;
    private Map<String, List<BusinessEntityShortInfo>> companyGroupIdToSubsidiaries;
    private List<TypeSystem> typeSystems;
}
