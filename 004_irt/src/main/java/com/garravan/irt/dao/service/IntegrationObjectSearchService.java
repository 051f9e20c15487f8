/*
 * Looks up integration objects for an organization and enriches them with related data drawn from
 * several DAOs. Most lookups build an IntegrationObjectSearchCriteria scoped to the organization
 * id, run it through IntegrationObjectDao, and throw when the result count is not what they
 * require. Single-object loads add empty test and recording configurations where none is stored,
 * and optionally the agent, a chained iFlow's sender metadata and the sender scenario. Objects
 * with PRO data can also receive their tracked object and related objects. The filter lookup
 * prepares an IntegrationObjectFilter in a fixed sequence before querying PRO or HCP objects and
 * their total count.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Assert;
import com.garravan.commons.HashBuilder;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class IntegrationObjectSearchService {

    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final UserDao userDao;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;

    /**
     * Plain lookup with agent and sender scenario initialization both off.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, false);
    }

    /**
     * Delegates with both init flags false, the same as the two-argument overload; the batchMode
     * argument plays no part.
     */
    @Deprecated(forRemoval = true)
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean batchMode) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, false);
    }

    /**
     * Resolves the agent object that a test case references. It loads the test case within the
     * organization, then searches for the test case's agentObjectId with object data initialized.
     * Any failure inside the try, including the not-found IllegalArgumentExceptions, reaches the
     * caller wrapped in ApplicationDaoException. The blank-id check runs before the try, so its
     * failure is not wrapped.
     */
    public IntegrationObject getAgentIntegrationObject(String testCaseId, String organizationId) {
        log.debug("#getAgentIntegrationObject(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.isTrue(StringUtils.isNotEmpty(testCaseId), "Test Case Id must be not blank!");
        try {
            TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
            if (testCase == null) {
                throw new IllegalArgumentException(String.format("Test case with id %s wasn't found!", testCaseId));
            }

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, false);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new IllegalArgumentException(String.format("Integration object with id %s wasn't found!", testCase.getAgentObjectId()));
            }
            // If the search returns several rows, the first is returned without further checks.
            return integrationObjects.get(0);
        } catch (Exception ex) {
            throw new ApplicationDaoException("Error occurred while selecting integration object: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Finds the one non-deleted integration object of the tracked object's agent whose hash
     * matches a hash of the tracked object's name. The hash is built differently per platform, so
     * it must match how the stored object hashes were computed. Zero matches, or more than one,
     * throw IllegalStateException.
     */
    public IntegrationObject getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode) {
        log.debug(
            "#getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode): {}, {}, {}",
            trackedObject, agent, batchMode
        );

        String hash;
        if (agent.getPlatform().equals(Platform.PRO)) {
            // splitPreserveAllTokens keeps empty fields in place, so "S||If|ns|R|RC" yields ["S",
            // "", "If", "ns", "R", "RC"] with an empty sender component. The name needs at least
            // six parts or the indexing below fails.
            String[] headerParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");

            MessageHeaderID messageHeaderID = MessageHeaderID.builder()
                .senderPartyID(headerParts[0])
                .senderComponentID(headerParts[1])
                .interfaceName(headerParts[2])
                .interfaceNamespace(headerParts[3])
                .receiverPartyID(headerParts[4])
                .receiverComponentID(headerParts[5])
                .build();

            hash = messageHeaderID.hash();
        } else {
            // Every non-PRO platform hashes the whole name as a single value.
            hash = HashBuilder
                .init()
                .append(trackedObject.getName())
                .build();
        }

        // The organization comes from the agent, while the agent id comes from the tracked object.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(hash));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> correspondingIntegrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(correspondingIntegrationObjects)) {
            throw new IllegalStateException(
                String.format("Couldn't find corresponding integration objects by hash '%s' for Tracked Object (id: %s, name: %s)", hash, trackedObject.getId(), trackedObject.getName())
            );
        }

        if (CollectionUtils.size(correspondingIntegrationObjects) > 1) {
            throw new IllegalStateException(
                String.format("More than 1 (actual count: %d) integration objects were found by hash '%s' for Tracked Object (id: %s, name: %s)",
                    correspondingIntegrationObjects.size(), hash, trackedObject.getId(), trackedObject.getName())
            );
        }

        return correspondingIntegrationObjects.get(0);
    }

    /**
     * Loads one object by id with object data, recording configuration and test configuration
     * requested, then fills in defaults and optional extras. Every failure after the id check,
     * including not found, is rethrown as ApplicationDaoException.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId,
                                                      String organizationId,
                                                      boolean initAgent,
                                                      boolean initSenderScenario) {
        log.debug(
            "#getIntegrationObjectById: integrationObjectId={}, organizationId={}, initAgent={}, initSenderScenario={}",
            integrationObjectId, organizationId, initAgent, initSenderScenario
        );
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            // Uses the searchByCriteria overload without batchMode.
            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new IllegalArgumentException("Integration object with id " + integrationObjectId + " wasn't found!");
            }

            IntegrationObject integrationObject = integrationObjects.get(0);
            // When no configuration id is stored, an empty TestConfiguration replaces whatever the
            // search set, so callers receive an empty configuration instead; the recording
            // configuration below follows the same rule.
            if (integrationObject.getTestConfigurationId() == null) {
                integrationObject.setTestConfiguration(new IntegrationObject.TestConfiguration());
            }
            if (integrationObject.getRecordingConfigurationId() == null) {
                integrationObject.setRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
            }

            if (initAgent) {
                Agent agent = agentDao.getById(integrationObject.getAgentId());
                integrationObject.setAgent(agent);
            }

            // For CHAIN objects the sender iFlow's sender metadata map is copied in. This calls
            // back into getIntegrationObjectById for the sender, and a failure there is only
            // logged.
            if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                initChainedIFlowSenderTechnicalNameToSenderMetadataList(integrationObject, organizationId);
            }

            if (initSenderScenario) {
                integrationObjectModelInitializationService.initSenderScenarioIfNeeds(integrationObject);
            }

            return integrationObject;
        } catch (Exception ex) {
            throw new ApplicationDaoException("Error occurred while selecting integration object: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Passes the criteria unchanged to the DAO's single-argument search.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria) {
        log.debug("#searchByCriteria(IntegrationObjectSearchCriteria searchCriteria): {}", searchCriteria);
        return integrationObjectDao.searchByCriteria(searchCriteria);
    }

    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        return integrationObjectDao.searchByCriteria(searchCriteria, batchMode);
    }

    /**
     * Defaults to not loading the agent.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId) {
        return getIntegrationObjectWithRelatedObjects(integrationObjectId, organizationId, false);
    }

    /**
     * Loads the object without the agent or the sender scenario. For objects with PRO data it then
     * attaches the tracked object and a labelled list of related PRO objects; the agent is added
     * last when requested.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId, boolean initAgent) {
        log.debug(
            "#getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId, boolean initAgent): {}, {}, {}",
            integrationObjectId, organizationId, initAgent
        );
        // Batch mode is fixed off for the agent lookup at the end.
        boolean batchMode = false;
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, false);
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProIntegrationObjectData.AdditionalData deserializedProIntegrationAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            // The tracked object is loaded only when the additional data references one.
            if (deserializedProIntegrationAdditionalData.getTrackedObjectId() != null) {
                proIntegrationObjectData.setTrackedObject(
                    trackedObjectDao.getById(deserializedProIntegrationAdditionalData.getTrackedObjectId(), false)
                );
            }

            String relatedObjectsFieldName = null;
            Set<String> relatedObjectIds = null;
            // Branches are tested in order, and only the first match sets the label and the ids.
            // For example, a RECEIVER_AGREEMENT with relatedWildcardIcos {a, b} gets "Related
            // wildcard receiver ICOs" and ids [a, b]. Child and parent bridge scenarios are
            // considered only for objects that match none of the four type checks.
            if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                && deserializedProIntegrationAdditionalData.getWildcard()
                && ChannelDirection.SENDER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())) {
                relatedObjectsFieldName = "Related sender agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                && deserializedProIntegrationAdditionalData.getWildcard()
                && ChannelDirection.RECEIVER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())) {
                relatedObjectsFieldName = "Related receiver agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard sender ICO";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getRelatedWildcardIco());
            } else if (IntegrationObjectType.RECEIVER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard receiver ICOs";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedWildcardIcos();
            } else if (CollectionUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge())) {
                relatedObjectsFieldName = "Related child scenarios";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge();
            } else if (StringUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge())) {
                relatedObjectsFieldName = "Related parent scenario";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge());
            }

            // Nothing is attached when no branch matched or the chosen id set is empty. Otherwise
            // the criteria carries only the organization and the ids, and the PRO select runs with
            // batch mode off.
            if (CollectionUtils.isNotEmpty(relatedObjectIds)) {
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(relatedObjectIds));
                proIntegrationObjectData.setRelatedObjects(
                    integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, false)
                );
                proIntegrationObjectData.setRelatedObjectsFieldName(relatedObjectsFieldName);
            }

        }
        if (initAgent) {
            integrationObject.setAgent(agentDao.getById(integrationObject.getAgentId(), batchMode));
        }
        return integrationObject;
    }

    /**
     * Not-found throws instead of returning null.
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        return getSingleObjectByCriteria(searchCriteria, false, batchMode);
    }

    /**
     * Returns the single match. With no match it returns null when returnNullIfNotFound is set and
     * throws IllegalArgumentException otherwise. With two or more matches it always throws
     * ApplicationDaoException naming the count, whatever the flag.
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean returnNullIfNotFound, boolean batchMode) {
        log.debug("#getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(searchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            if (returnNullIfNotFound) {
                return null;
            }
            throw new IllegalArgumentException(String.format("Can't find any object by criteria %s", searchCriteria));
        }
        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationDaoException(String.format("%d objects found by criteria %s but only one was expected", CollectionUtils.size(integrationObjects), searchCriteria));
        }
        return integrationObjects.get(0);
    }

    /**
     * Returns one page of PRO or HCP objects plus the total count for the filter. When agentId is
     * given, the platform comes from the agent and overrides any platform in the filter. The
     * resolved platform must be one of those available for creating and testing integration
     * objects.
     */
    public GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        log.debug("#getIntegrInationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter): {}", integrationObjectFilter);

        boolean batchMode = false;

        // At least one of agentId or platform is required; the check fails only when both are
        // absent.
        if (StringUtils.isEmpty(integrationObjectFilter.getAgentId()) && integrationObjectFilter.getPlatform() == null) {
            throw new IllegalArgumentException("agentId and platform must not be null");
        }

        Platform platform = integrationObjectFilter.getPlatform();
        // The agent is looked up with the filter's organization id, and a null result throws
        // IllegalArgumentException.
        if (StringUtils.isNotEmpty(integrationObjectFilter.getAgentId())) {
            Agent agent = agentDao.getByIdAndOrganizationId(
                integrationObjectFilter.getAgentId(), integrationObjectFilter.getOrganizationId()
            );

            if (agent == null) {
                throw new IllegalArgumentException(String.format("Cannot find agent with id %s", integrationObjectFilter.getAgentId()));
            }
            platform = agent.getPlatform();
        }

        if (!Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects().contains(platform)) {
            throw new IllegalStateException("Unexpected Agent Platform type: " + platform.name());
        }

        // All filter preparation finishes before the select and count queries, so both run on the
        // same parameters. The sort cleanup needs the platform resolved above.
        integrationObjectFilter.validateSortEntitiesColumnNames();

        // Supplies the organization's SAP-to-IRT user-name mapping to the filter, read with batch
        // mode off.
        integrationObjectFilter.initMappedSapUserNames(
            userDao.getSapUserNameToIrtUserName(integrationObjectFilter.getOrganizationId(), batchMode)
        );

        integrationObjectFilter.wrapParams();

        integrationObjectFilter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(platform);

        List<IntegrationObject> integrationObjects;
        int totalCountOfIntegrationObjectsByFilter;
        // The objects and the total come from separate PRO or HCP queries that use the same
        // prepared filter.
        if (Platform.PRO.equals(platform)) {
            integrationObjects = integrationObjectDao.selectProObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectDao.getCountOfProObjectsByFilter(integrationObjectFilter);
        } else {
            integrationObjects = integrationObjectDao.selectHcpObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectDao.getCountOfHcpObjectsByFilter(integrationObjectFilter);
        }
        // Test and recording configurations and counters are filled in on the returned objects
        // only after both queries have run.
        integrationObjectDao.initTestConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.initRecordingConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.setCountersForIntegrationObjects(integrationObjects, batchMode);

        return new GetIntegrationObjectsByFilterResponse(totalCountOfIntegrationObjectsByFilter, integrationObjects);
    }

    /**
     * Copies the sender iFlow's iflowTechnicalNameToSenderMetadataList onto this chained object's
     * CPI data when a sender iFlow is set. The sender is loaded with the plain two-argument
     * lookup, so if it is itself a CHAIN, its own sender is resolved the same way. Any exception
     * is logged at warn level and swallowed, which leaves the map unset and lets the outer lookup
     * continue.
     */
    private void initChainedIFlowSenderTechnicalNameToSenderMetadataList(IntegrationObject integrationObject, String organizationId) {
        try {
            CpiObjectShortInfo senderIFlow = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow();
            if (senderIFlow != null) {
                IntegrationObject senderIFlowIntegrationObject = getIntegrationObjectById(senderIFlow.getId(), organizationId);
                Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList = senderIFlowIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList();
                integrationObject.getCpiIntegrationObjectData().setChainedIFlowSenderTechnicalNameToSenderMetadataList(iflowTechnicalNameToSenderMetadataList);
            }
        } catch (Exception ex) {
            log.warn("Can't initChainedIFlowSenderTechnicalNameToSenderMetadataList: ", ex);
        }
    }

}
