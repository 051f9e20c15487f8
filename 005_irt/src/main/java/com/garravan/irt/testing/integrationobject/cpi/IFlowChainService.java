/*
 * Creates and looks up CPI integration objects of type CHAIN, which group a sender iFlow with a
 * list of chained iFlows. createIFlowChain validates the request, rejects the name if a
 * non-deleted chain or iFlow with that technical name already exists for the same agent and
 * organization, then loads the sender and chained iFlows through the search service. It builds the
 * chain in memory with buildIflowChain, records the sender and chained iFlows as short infos in
 * the chain's additional data, serializes that data and inserts the object data before the
 * integration object. The three collaborators are supplied through the constructor and held in
 * final fields.
 */
package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.integrationobject.cpi.dto.CreateIFlowChainRequest;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides necessary methods for IFlow Chain
 *
 */
@Slf4j
@Service
public class IFlowChainService implements IFlowChainServiceFacade {

    private final IntegrationObjectDao integrationObjectDao;

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    public IFlowChainService(IntegrationObjectDao integrationObjectDao, CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao, IntegrationObjectSearchService integrationObjectSearchService) {
        this.integrationObjectDao = integrationObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
    }

    /**
     * Runs as one Spring transaction covering the duplicate-name checks, the lookups and both
     * inserts.
     */
    @Transactional
    public IntegrationObject createIFlowChain(CreateIFlowChainRequest createIFlowChainRequest, String organizationId, String currentUserName) {
        log.debug("#createIFlowChain: createIFlowChainRequest = {}, organizationId = {}, currentUserName = {}", createIFlowChainRequest, organizationId, currentUserName);

        // Fixed to false and passed to every search and insert below; what it changes is decided
        // by the search service and the DAOs.
        boolean batchMode = false;

        // Validation happens before any lookup, so an invalid request never reaches the database.
        createIFlowChainRequest.validate();

        String iflowChainName = createIFlowChainRequest.getName();
        IntegrationObject iflowChainIntegrationObject = getIflowChainIntegrationObject(iflowChainName, createIFlowChainRequest.getAgentId(), organizationId, batchMode);

        // A non-deleted chain with the same technical name for this agent and organization blocks
        // creation.
        if (iflowChainIntegrationObject != null) {
            throw new ApplicationException(String.format("IFlow Chain with name '%s' already exists", iflowChainName));
        }

        // Chains and iFlows share one technical-name space per agent and organization, so an
        // existing iFlow with the chain's name also blocks creation.
        validateThatIFlowWithTheSameNameAsIflowChainDoesntExist(
                iflowChainName,
                createIFlowChainRequest.getAgentId(),
                organizationId,
                batchMode
        );

        IntegrationObject senderIflow = integrationObjectSearchService.getIntegrationObjectById(
                createIFlowChainRequest.getSenderIFlowId(),
                organizationId,
                batchMode
        );

        // Stays null when the sender iFlow is not on the CPI platform, and buildIflowChain then
        // stores that null as the chain's runtime location.
        String runtimeLocationId = null;
        if (senderIflow.getPlatform().isCpi()) {
            CpiIntegrationObjectData cpiIntegrationObjectData = senderIflow.getCpiIntegrationObjectData();
            runtimeLocationId = cpiIntegrationObjectData.getDeserializedAdditionalData().getRuntimeLocationId();
        }

        // Chained iFlows are fetched by the requested ids with their object data loaded and
        // deleted objects excluded, so an id that matches no such object adds no entry to the
        // chain.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setIntegrationObjectIds(createIFlowChainRequest.getChainedIFlowIds());

        List<IntegrationObject> chainedIFlows = integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria,
                batchMode
        );

        // The chain name is passed twice because the chain's technical name and displayed name are
        // the same value.
        IntegrationObject iflowChain = buildIflowChain(
                iflowChainName,
                iflowChainName,
                runtimeLocationId,
                currentUserName,
                createIFlowChainRequest.getAgentId(),
                organizationId
        );
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowChain.getCpiIntegrationObjectData();
        cpiIntegrationObjectData.getDeserializedAdditionalData().setSenderIFlow(new CpiObjectShortInfo(senderIflow));
        // Chained iFlows are stored in the order the search returns them, which this code does not
        // tie to the order of the requested ids.
        cpiIntegrationObjectData.getDeserializedAdditionalData().getChainedIFlows().addAll(
                chainedIFlows.stream().map(CpiObjectShortInfo::new).collect(Collectors.toList())
        );
        // Changes to the deserialized additional data are only captured in the serialized form
        // after this call, so it must follow every change above and precede the insert.
        cpiIntegrationObjectData.serializeAdditionalData();

        // The object data is inserted first because the integration object refers to it through
        // the data id set in buildIflowChain.
        cpiIntegrationObjectDataDao.insert(cpiIntegrationObjectData, batchMode);
        integrationObjectDao.insert(iflowChain, batchMode);

        return iflowChain;
    }

    /**
     * Returns the single non-deleted CHAIN object with this technical name for the agent and
     * organization, with object data and test configuration loaded; createIFlowChain treats a null
     * result as "no such chain".
     */
    public IntegrationObject getIflowChainIntegrationObject(String iflowChainTechnicalName,
                                                            String agentId,
                                                            String organizationId,
                                                            boolean batchMode) {
        log.debug(
                "#getIflowChainIntegrationObject: iflowChainTechnicalName = {}, agentId = {}, organizationId = {}, batchMode = {}",
                iflowChainTechnicalName,
                agentId,
                organizationId,
                batchMode
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.CHAIN);
        integrationObjectSearchCriteria.setTechnicalName(iflowChainTechnicalName);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);

        return integrationObjectSearchService.getSingleObjectByCriteria(integrationObjectSearchCriteria, true, batchMode);
    }

    /**
     * Builds an unsaved chain and its CPI object data in memory only; callers must insert both,
     * data first, to persist them.
     */
    public IntegrationObject buildIflowChain(String iflowChainTechnicalName,
                                             String iflowChainDisplayedName,
                                             String runtimeLocation,
                                             String createdBy,
                                             String agentId,
                                             String organizationId) {
        log.debug(
                "#buildIflowChain: iflowChainTechnicalName = {}, iflowChainDisplayedName = {}, createdBy = {}, agentId = {}, organizationId = {}",
                iflowChainTechnicalName,
                iflowChainDisplayedName,
                createdBy,
                agentId,
                organizationId
        );

        // One timestamp is shared by the creation date, modification date and last synchronization
        // date, so all three are equal on a new chain.
        Date creationDate = new Date();

        CpiIntegrationObjectData chainedCpiIntegrationObjectData = new CpiIntegrationObjectData();
        chainedCpiIntegrationObjectData.setTechnicalName(iflowChainTechnicalName);
        chainedCpiIntegrationObjectData.setDisplayedName(iflowChainDisplayedName);
        // Every chain built here gets the external id "0".
        chainedCpiIntegrationObjectData.setExternalId("0");
        chainedCpiIntegrationObjectData.setCreationDate(creationDate);
        chainedCpiIntegrationObjectData.setCreatedBy(createdBy);
        chainedCpiIntegrationObjectData.setModificationDate(creationDate);
        chainedCpiIntegrationObjectData.setModifiedBy(createdBy);

        chainedCpiIntegrationObjectData.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocation);
        // The runtime location is serialized here, before the data's id and hash are read below.
        chainedCpiIntegrationObjectData.serializeAdditionalData();

        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setAgentId(agentId);
        // Links the object to its data by the data's id, read here before either one is inserted.
        integrationObject.setHcpObjectDataId(chainedCpiIntegrationObjectData.getId());
        // Copies the data's hash, read after the serialization above.
        integrationObject.setHash(chainedCpiIntegrationObjectData.getHash());
        integrationObject.setObjectType(IntegrationObjectType.CHAIN);
        integrationObject.setLastSynchronizationDate(creationDate);
        integrationObject.setOrganizationId(organizationId);
        integrationObject.setTitle(chainedCpiIntegrationObjectData.getDisplayedName());
        integrationObject.setObjectData(chainedCpiIntegrationObjectData);

        return integrationObject;
    }

    /**
     * Throws when a non-deleted IFLOW object with the chain's technical name exists for the same
     * agent and organization, and returns normally otherwise.
     */
    private void validateThatIFlowWithTheSameNameAsIflowChainDoesntExist(String iflowChainTechnicalName,
                                                                         String agentId,
                                                                         String organizationId,
                                                                         boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setTechnicalName(iflowChainTechnicalName);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);

        IntegrationObject integrationObject = integrationObjectSearchService.getSingleObjectByCriteria(integrationObjectSearchCriteria, true, batchMode);

        if (integrationObject != null) {
            throw new ApplicationException(String.format("CPI IFlow with name '%s' already exists, please use a different name", iflowChainTechnicalName));
        }
    }
}
