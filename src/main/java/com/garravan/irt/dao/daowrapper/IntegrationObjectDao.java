/*
 * Loads and saves integration objects through IntegrationObjectMapper, then fills in data stored
 * apart from them: test and recording configurations, held as JSON in external configuration store
 * entries, and per-object counts of test cases and recording requests. searchByCriteria runs the
 * mapper query and, when the criteria ask for it, calls initTestConfiguration and
 * initRecordingConfiguration. Both collect the distinct referenced ids, fetch their JSON through
 * selectConfigurations and set the parsed result on each object. Overloads without batchMode
 * resolve it with isBatchContext(), while the filter-based selects and counts always use the
 * no-argument mapper lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Integration objects (recordable and testable objects) with their test and recording configurations.
 */
@Component
@DaoComponent
public class IntegrationObjectDao extends AbstractDao<IntegrationObjectMapper> {

    public IntegrationObjectDao(
        IntegrationObjectMapper mapper,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * One instance is shared by all DAO instances and threads, which Jackson allows once an
     * ObjectMapper is configured. Because unknown properties are ignored, stored JSON with fields
     * that RecordingConfiguration lacks still reads instead of failing.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        return searchByCriteria(integrationObjectSearchCriteria, isBatchContext());
    }

    /**
     * The test and recording configurations are read from their store entries when the criteria
     * ask for them (initTestConfiguration / initRecordingConfiguration).
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        // The configuration steps below change objects inside this same list, so the returned list
        // carries their results.
        List<IntegrationObject> integrationObjects = getMapperWithCurrentContext(batchMode).searchByCriteria(integrationObjectSearchCriteria);
        if (integrationObjectSearchCriteria.isInitTestConfiguration()) {
            // The criteria's organization id scopes the configuration lookup, so configurations
            // are only read for that organization.
            initTestConfiguration(integrationObjects, integrationObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        // Both flags may be set; the two steps are independent and each runs its own lookup.
        if (integrationObjectSearchCriteria.isInitRecordingConfiguration()) {
            initRecordingConfiguration(integrationObjects, integrationObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        return integrationObjects;
    }

    /**
     * Objects with CPI object data only.
     */
    public List<IntegrationObject> selectCpiObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        return selectCpiObjectsByCriteria(integrationObjectSearchCriteria, isBatchContext());
    }

    public List<IntegrationObject> selectCpiObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiObjectsByCriteria(integrationObjectSearchCriteria);
    }

    /**
     * Objects with PI/PO object data only.
     */
    public List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectProObjectsByCriteria(integrationObjectSearchCriteria);
    }

    public List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().selectProObjectsByFilter(integrationObjectFilter);
    }

    public int getCountOfProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().getCountOfProObjectsByFilter(integrationObjectFilter);
    }

    public List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().selectHcpObjectsByFilter(integrationObjectFilter);
    }

    public int getCountOfHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().getCountOfHcpObjectsByFilter(integrationObjectFilter);
    }

    public String getOrganizationIdByIntegrationObjectId(String integrationObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getOrganizationIdByIntegrationObjectId(integrationObjectId);
    }

    /**
     * Sets testConfiguration of every object that has a testConfigurationId, from the stored JSON.
     */
    public void initTestConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        // Null ids and duplicates are dropped, so objects sharing a configuration cause only one
        // lookup of it; e.g. ids [c1, null, c1, c2] become [c1, c2].
        Map<String, String> idToJson = selectConfigurations(
            integrationObjects.stream().map(IntegrationObject::getTestConfigurationId).filter(Objects::nonNull).distinct().toList(),
            organizationId,
            batchMode,
            true
        );
        for (IntegrationObject integrationObject : integrationObjects) {
            // Objects with no configuration id, or whose id has no stored JSON, are skipped and
            // keep whatever testConfiguration they already had.
            String json = idToJson.get(integrationObject.getTestConfigurationId());
            if (json != null) {
                // Test configurations are parsed by
                // IntegrationObject.deserializeTestConfiguration, not by JSON_MAPPER as recording
                // configurations are.
                integrationObject.setTestConfiguration(IntegrationObject.deserializeTestConfiguration(json));
            }
        }
    }

    /**
     * Sets recordingConfiguration of every object that has a recordingConfigurationId, from the
     * stored JSON.
     */
    public void initRecordingConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        // The same collection of distinct, non-null ids as for test configurations; the false flag
        // makes selectConfigurations run the recording query.
        Map<String, String> idToJson = selectConfigurations(
            integrationObjects.stream().map(IntegrationObject::getRecordingConfigurationId).filter(Objects::nonNull).distinct().toList(),
            organizationId,
            batchMode,
            false
        );
        for (IntegrationObject integrationObject : integrationObjects) {
            String json = idToJson.get(integrationObject.getRecordingConfigurationId());
            if (json != null) {
                try {
                    // A parse failure ends the whole method with ApplicationDaoException naming
                    // the configuration id. Objects earlier in the list keep the configurations
                    // already set on them.
                    integrationObject.setRecordingConfiguration(JSON_MAPPER.readValue(json, IntegrationObject.RecordingConfiguration.class));
                } catch (JsonProcessingException ex) {
                    throw new ApplicationDaoException("Can't read recording configuration " + integrationObject.getRecordingConfigurationId(), ex);
                }
            }
        }
    }

    /**
     * Sets the number of test cases and of recording requests on every given object; objects
     * without any get 0.
     */
    public void setCountersForIntegrationObjects(List<IntegrationObject> integrationObjects, boolean batchMode) {
        // Null or empty lists return at once, with no queries.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return;
        }
        // Several objects with the same id share one entry in the id list and so receive the same
        // counts.
        List<String> ids = integrationObjects.stream().map(IntegrationObject::getId).distinct().toList();
        Map<String, Integer> idToNumberOfTestCases = new HashMap<>();
        // Each pair maps an object id (left) to its count (right); ids absent from the query
        // result get no map entry. The mapper behind the method reference is chosen once, before
        // the helper runs.
        applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getCountOfTestCasesByIntegrationObjectIds)
            .forEach(pair -> idToNumberOfTestCases.put(pair.getLeft(), pair.getRight()));
        Map<String, Integer> idToNumberOfRecordingRequests = new HashMap<>();
        applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getCountOfRecordingRequestsByIntegrationObjectIds)
            .forEach(pair -> idToNumberOfRecordingRequests.put(pair.getLeft(), pair.getRight()));
        for (IntegrationObject integrationObject : integrationObjects) {
            // getOrDefault turns a missing entry into 0; e.g. with counts only for A (3), objects
            // A and B end up with 3 and 0.
            integrationObject.setNumberOfTestCases(idToNumberOfTestCases.getOrDefault(integrationObject.getId(), 0));
            integrationObject.setNumberOfRecordingRequests(idToNumberOfRecordingRequests.getOrDefault(integrationObject.getId(), 0));
        }
    }

    /**
     * Test and recording configurations are stored as JSON payloads of external configuration
     * store entries; the integration object refers to them by testConfigurationId /
     * recordingConfigurationId.
     */
    public int insertTestConfiguration(String id, String organizationId, String json, boolean batchMode) {
        // The entry is stored with type INT_OBJECT_TEST_CONFIG under the given id; an object finds
        // it again only if its testConfigurationId holds that id.
        return getMapperWithCurrentContext(batchMode).insertConfiguration(id, organizationId, ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG, json);
    }

    public int updateTestConfiguration(String id, String organizationId, String json, boolean batchMode) {
        // The same mapper call as updateRecordingConfiguration: updates find the entry by id and
        // organization, never by entry type.
        return getMapperWithCurrentContext(batchMode).updateConfiguration(id, organizationId, json);
    }

    /**
     * ExternalConfigurationStoreEntryType has no recording configuration type; such entries are
     * stored without an entry type.
     */
    public int insertRecordingConfiguration(String id, String organizationId, String json, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertConfiguration(id, organizationId, null, json);
    }

    public int updateRecordingConfiguration(String id, String organizationId, String json, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateConfiguration(id, organizationId, json);
    }

    public int insert(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(integrationObject);
    }

    public int update(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(integrationObject);
    }

    /**
     * Configuration id to its JSON; pairs come from the mapper as (id, JSON).
     */
    private Map<String, String> selectConfigurations(List<String> ids, String organizationId, boolean batchMode, boolean testConfigurations) {
        Map<String, String> idToJson = new HashMap<>();
        // A null or empty id list yields an empty map without a query, so the init methods change
        // nothing when no object references a configuration.
        if (CollectionUtils.isEmpty(ids)) {
            return idToJson;
        }
        List<PairOfStrings> pairs = new ArrayList<>();
        // The flag picks the test or the recording query; each sublist's pairs are appended to one
        // shared list.
        performPartialOperation(ids.size() + 1, ids, sublist -> pairs.addAll(testConfigurations
            ? getMapperWithCurrentContext(batchMode).selectTestConfigurationsByIds(sublist, organizationId)
            : getMapperWithCurrentContext(batchMode).selectRecordingConfigurationsByIds(sublist, organizationId)));
        // If one configuration id appears in several pairs, the pair put last wins.
        pairs.forEach(pair -> idToJson.put(pair.getLeft(), pair.getRight()));
        return idToJson;
    }
}
