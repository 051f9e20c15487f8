/*
 * Answers a CPI helper request by resolving the agent, the CPI package and artifact, and the
 * matching tracked object, then reporting whether the tracked objects need synchronizing. The
 * public entry point drives everything: it finds the agent first, because the package request
 * context, the artifact load and every later lookup depend on that agent or its id. The private
 * finders share one lookup rule: no match gives null or an error, depending on the finder, and
 * more than one match is always an error. Recording data (integration object and test run id) is
 * added only for the "record-messages" operation on an IFlow.
 */
package com.garravan.irt.testing.cpihelper;

import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.cpihelper.dto.CpiHelperIntegrationRequest;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiHelperIntegrationService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    /**
     * Builds the response in fixed steps: agent, package, artifact, tracked object, then the
     * staleness check and optional recording data. A missing agent, artifact, parent object or an
     * unsupported type aborts with an exception. A missing tracked object is not an error; it is
     * reported through needToSynchronize and the warning.
     */
    public CpiHelperIntegrationResponse getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId) {
        log.debug("#getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId): {}, {}", request, organizationId);
        // Every lookup below gets this same value, so all DAO and search calls in one request run
        // in non-batch mode.
        boolean batchMode = false;
        Agent agent = findAgent(request.getSystemId(), request.getTenantHost(), organizationId, batchMode);

        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            requestContextCreationService.createRequestContext(agent),
            request.getPackageTechnicalName()
        );

        TrackedObjectType objectType = getObjectType(request.getObjectType());
        // The resource type is optional; when empty it stays null, and the artifact's own type is
        // used for the tracked object lookup.
        TrackedObjectType resourceObjectType = StringUtils.isNotEmpty(request.getResourceObjectType())
            ? getObjectType(request.getResourceObjectType())
            : null;
        CpiIntegrationObjectData cpiArtifact = cpiIntegrationObjectDataRuntimeLoader.getCpiArtifact(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            request.getArtifactTechnicalName(),
            objectType
        );
        // The loader can return null, for example for a technical name not present in the resolved
        // package; that is reported as an error, not as "needs synchronizing".
        if (cpiArtifact == null) {
            throw new ApplicationException(String.format("Can't find %s '%s'", objectType, request.getArtifactTechnicalName()));
        }

        String fullName = request.getFullName();
        // For a resource such as a script, the lookup uses the composed full name and the resource
        // type; otherwise it uses the artifact name and type.
        TrackedObject trackedObject = findTrackedObject(fullName, resourceObjectType != null ? resourceObjectType : objectType, agent.getId(), organizationId, batchMode);

        boolean needToSynchronize = false;
        String warningMessage = null;
        if (trackedObject != null) {
            Date trackedObjectLastChangeDate;
            // A resource has no change date of its own to compare here, so the date of its parent
            // artifact's tracked object is compared with the artifact's modification date instead.
            if (resourceObjectType != null) {
                TrackedObject parentTrackedObject = findTrackedObject(request.getArtifactTechnicalName(), objectType, agent.getId(), organizationId, batchMode);
                if (parentTrackedObject == null) {
                    throw new ApplicationException(String.format("Can't find parent object (%s) by name %s", objectType, request.getArtifactTechnicalName()));
                } else {
                    trackedObjectLastChangeDate = parentTrackedObject.getLastChangeDate();
                }
            } else {
                trackedObjectLastChangeDate = trackedObject.getLastChangeDate();
            }
            // after() is strict: an artifact modified at 10:05 against a tracked date of 10:00
            // triggers synchronization, but equal dates do not.
            if (cpiArtifact.getModificationDate().after(trackedObjectLastChangeDate)) {
                needToSynchronize = true;
                warningMessage = String.format("%s was updated. Please synchronize tracked objects.", fullName);
            }
        } else {
            needToSynchronize = true;
            warningMessage = String.format("%s is not found. Please synchronize tracked objects.", fullName);
        }

        IntegrationObject integrationObject = null;
        String testRunId = null;

        // For any other operation or object type, integrationObject and testRunId stay null in the
        // response.
        if ("record-messages".equals(request.getOperation()) && TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            integrationObject = findIFlowIntegrationObject(request.getArtifactTechnicalName(), agent.getId(), organizationId, batchMode);
            // A missing integration object is only logged; the test run id is still looked up.
            if (integrationObject == null) {
                log.debug("Can't find iflow integration object by agentId {} and name {}", agent.getId(), request.getArtifactTechnicalName());
            }
            testRunId = getTestRunIdByMessageGuid(request.getMessageGuid(), organizationId, batchMode);
        }

        return CpiHelperIntegrationResponse.builder()
            .agent(agent)
            .trackedObject(trackedObject)
            .integrationObject(integrationObject)
            .artifactObjectType(objectType)
            .testRunId(testRunId)
            .needToSynchronize(needToSynchronize)
            .warningMessage(warningMessage)
            .build();
    }

    /**
     * Maps the helper's display labels to tracked object types by exact, case-sensitive match, so
     * "xslt" is rejected while "XSLT" maps to MAPPING. A null label makes the string switch throw
     * NullPointerException.
     */
    private TrackedObjectType getObjectType(String cpiHelperObjectType) {
        switch (cpiHelperObjectType) {
            case "IFlow":
                return TrackedObjectType.CPI_IFLOW;
            case "Value Mapping":
                return TrackedObjectType.VALUE_MAPPING;
            case "Script Collection":
                return TrackedObjectType.SCRIPT_COLLECTION;
            case "Message Mapping":
                return TrackedObjectType.CPI_MESSAGE_MAPPING;
            case "Script":
                return TrackedObjectType.SCRIPT;
            case "XSLT":
                return TrackedObjectType.MAPPING;
            case "Package":
                return TrackedObjectType.PACKAGE;
            default:
                throw new IllegalArgumentException(String.format("Object type %s is not supported in Garravan", cpiHelperObjectType));
        }
    }

    /**
     * A non-empty systemId other than the literal "undefined" takes priority; only otherwise is
     * the agent searched by tenant host.
     */
    private Agent findAgent(String systemId, String tenantHost, String organizationId, boolean batchMode) {
        if (StringUtils.isNotEmpty(systemId) && !"undefined".equals(systemId)) {
            // The systemId path has no multiple-match check; it relies on the DAO returning a
            // single agent.
            Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Can't find agent by systemId %s", systemId));
            }
            return agent;
        } else {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setHost(tenantHost);
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(agents)) {
                throw new ApplicationException(String.format("Can't find agent by host %s", tenantHost));
            } else if (CollectionUtils.size(agents) > 1) {
                throw new ApplicationException(String.format("Found %d agents with host %s", CollectionUtils.size(agents), tenantHost));
            }
            return agents.get(0);
        }
    }

    /**
     * Searches by agent, one name and one type. Zero matches return null so the caller can decide;
     * two or more throw, because the staleness check needs a single object.
     */
    private TrackedObject findTrackedObject(String technicalName, TrackedObjectType objectType, String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return null;
        } else if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("Found %d %s tracked objects by agentId %s and name %s", CollectionUtils.size(trackedObjects), objectType, agentId, technicalName));
        }
        return trackedObjects.get(0);
    }

    /**
     * Looks for a non-deleted IFlow integration object, with its object data and recording
     * configuration loaded. Zero matches give null; more than one throws, as with tracked objects.
     */
    private IntegrationObject findIFlowIntegrationObject(String iflowName, String agentId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        } else if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(String.format("Found %d iflow integration objects by agentId %s and name %s", CollectionUtils.size(integrationObjects), agentId, iflowName));
        }
        return integrationObjects.get(0);
    }

    private String getTestRunIdByMessageGuid(String messageGuid, String organizationId, boolean batchMode) {
        // An absent message GUID is normal for this operation and simply yields no test run id.
        if (StringUtils.isEmpty(messageGuid)) {
            return null;
        }
        String testRunId = null;
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setExternalMessageIds(Collections.singletonList(messageGuid));
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(messageRuns)) {
            // Several message runs can share the external id; only the first one returned supplies
            // the test run id, with no uniqueness check.
            testRunId = messageRuns.get(0).getTestRunId();
        }
        return testRunId;
    }

}
