/*
 * Covers integration objects: criteria searches split into CPI and PRO variants, filter selects
 * for PRO and HCP objects each paired with a count over the same filter, counts grouped by agent
 * or object id, and the test and recording configuration JSON. A list and its total come from two
 * calls, so both must get the same filter values.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IntegrationObjectMapper {

    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectCpiObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Counts over the same filter that selectProObjectsByFilter lists; a primitive int result
     * means the statement must always return a row.
     */
    int getCountOfProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Pairs with selectHcpObjectsByFilter in the same way the PRO count pairs with its select.
     */
    int getCountOfHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Returns null when no integration object has this id, since a single String result with no
     * row maps to null.
     */
    String getOrganizationIdByIntegrationObjectId(String integrationObjectId);

    /**
     * Uses the same id-left, count-right pair shape as the test case counts below, keyed by agent
     * id.
     */
    List<PairOfStringAndInteger> getCountOfIntegrationObjectsByAgentIds(List<String> agentIds);

    // Pairs of integration object id (left) and the count of its test cases / recording requests
    // (right); objects without any are absent.

    List<PairOfStringAndInteger> getCountOfTestCasesByIntegrationObjectIds(List<String> integrationObjectIds);

    List<PairOfStringAndInteger> getCountOfRecordingRequestsByIntegrationObjectIds(List<String> integrationObjectIds);

    // Pairs of configuration id (left) and its stored JSON (right).

    List<PairOfStrings> selectTestConfigurationsByIds(@Param("ids") List<String> ids, @Param("organizationId") String organizationId);

    List<PairOfStrings> selectRecordingConfigurationsByIds(@Param("ids") List<String> ids, @Param("organizationId") String organizationId);

    /**
     * Stores a test or recording configuration JSON as the payload of a new
     * external_configuration_store_entry row with the given id.
     */
    int insertConfiguration(
        @Param("id") String id,
        @Param("organizationId") String organizationId,
        @Param("entryType") ExternalConfigurationStoreEntryType entryType,
        @Param("json") String json
    );

    /**
     * Changes only the JSON of a configuration row found by id and organization; the entry type
     * chosen in insertConfiguration is not a parameter here.
     */
    int updateConfiguration(@Param("id") String id, @Param("organizationId") String organizationId, @Param("json") String json);

    int insert(IntegrationObject integrationObject);

    int update(IntegrationObject integrationObject);
}
