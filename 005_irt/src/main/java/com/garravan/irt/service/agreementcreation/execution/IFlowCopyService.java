/*
 * Copies a CPI design-time integration flow under a new technical name. copyIFlow finds the
 * source's latest non-deleted tracked object and builds a CPI request context for the agent. It
 * downloads and parses the source bundle and checks that it has exactly one ProcessDirect sender.
 * It then rewrites the names and ProcessDirect address, makes sure the target package exists,
 * creates the new IFlow and returns its ProcessDirect address. validateSourceIsCopyable applies
 * the same sender rule to the persisted tracked-object data without contacting CPI, so it can run
 * cheaply before copyIFlow.
 */
package com.garravan.irt.service.agreementcreation.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Copies an existing CPI integration flow as another CPI design-time IFlow with a new technical name, directly in CPI.
 */
@Service
@AllArgsConstructor
@Slf4j
public class IFlowCopyService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Returns the ProcessDirect address derived from newTechnicalName. Failures up to and
     * including sender validation leave CPI untouched. A failure after the target package has been
     * created leaves that package in place.
     */
    public String copyIFlow(String agentId,
                            String organizationId,
                            String sourceTechnicalName,
                            String newTechnicalName,
                            String targetPackageName,
                            String targetPackageTechnicalName) {
        log.debug("#copyIFlow: sourceTechnicalName={}, newTechnicalName={}, targetPackageName={}",
            sourceTechnicalName, newTechnicalName, targetPackageName);

        TrackedObject sourceTrackedObject = findSourceIFlowOrThrow(agentId, organizationId, sourceTechnicalName);

        Agent agent = agentDao.getById(agentId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // download the bundle from CPI and parse the model
        IFlowModel iFlowModel = downloadSourceIFlowModel(requestContext, sourceTrackedObject);

        // validate BEFORE any package/iflow is created, so that an unsupported source fails side-effect-free
        validateSourceIsSupportedForCopy(sourceTechnicalName, iFlowModel);

        // Every dot becomes a slash and a leading slash is added, so newTechnicalName "a.b.c"
        // gives "/a/b/c"; no other character is changed.
        String newProcessDirectUrl = "/%s".formatted(newTechnicalName.replace(".", "/"));

        // The arguments are positional. The model's own technical name is the value to replace,
        // newTechnicalName is passed twice as the replacement, and the derived ProcessDirect
        // address goes in last.
        IFlowModelParser.IFlowModelReplacementParameters replacementParameters = new IFlowModelParser.IFlowModelReplacementParameters(
            false,
            iFlowModel.getTechnicalName(),
            newTechnicalName,
            newTechnicalName,
            TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
            false,
            false,
            null,
            null,
            null,
            newProcessDirectUrl
        );

        // rewrite the copied IFlow's names and ProcessDirect address
        IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, replacementParameters);

        // A null result means the package does not exist yet, so it is created. An existing
        // package is reused as it is, which means targetPackageName only takes effect when a new
        // package is made.
        IntegrationPackage targetPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, targetPackageTechnicalName, false);
        if (targetPackage == null) {
            targetPackage = createIntegrationPackage(requestContext, targetPackageTechnicalName, targetPackageName);
            log.info("#copyIFlow: created target package '{}'", targetPackageName);
        }

        // Both id and name are the new technical name. The package is identified by the external
        // id and technical name of the package resolved above, and the bundle is the model after
        // rewriting.
        CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
            .id(newTechnicalName)
            .name(newTechnicalName)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .bundledModel(iFlowModel.getBundledModel())
            .build();

        // If this call fails, a package created just above is not removed.
        cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);

        log.info("#copyIFlow: copied '{}' as '{}' in package '{}'", sourceTechnicalName, newTechnicalName, targetPackageTechnicalName);
        return newProcessDirectUrl;
    }

    /**
     * Side-effect-free pre-check that reads the senders from the tracked object's persisted
     * {@code senderMetadataList} (no CPI download, no bundle re-parse). {@code copyIFlow} re-validates against
     * the downloaded CPI bundle.
     * Throws {@link ApplicationException} when the source cannot be copied; no-op when it can.
     */
    public void validateSourceIsCopyable(String agentId,
                                         String organizationId,
                                         String sourceTechnicalName) {
        // Uses the same lookup as copyIFlow, so a missing source gives the same error in both
        // paths.
        TrackedObject sourceTrackedObject = findSourceIFlowOrThrow(agentId, organizationId, sourceTechnicalName);
        try {
            // Only an ApplicationException is re-wrapped with the staleness hint; any other
            // exception type propagates unchanged.
            validateSendersAreSupportedForCopy(sourceTechnicalName, sourceTrackedObject.getDeserializedAdditionalData().getSenderMetadataList());
        } catch (ApplicationException e) {
            // this pre-check reads the persisted tracked-object snapshot, which can be stale
            throw new ApplicationException(
                "%s This pre-check used the source's last-synced sender data, which may be out of date. Re-synchronize the source IFlow and try again if you believe it has exactly one ProcessDirect sender.".formatted(e.getMessage()), e);
        }
    }

    /**
     * Matches only CPI_IFLOW objects of the given agent and organization, taking the latest one
     * that is not deleted; null means not found and is turned into an ApplicationException.
     */
    private TrackedObject findSourceIFlowOrThrow(String agentId,
                                                 String organizationId,
                                                 String sourceTechnicalName) {
        TrackedObject sourceTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            sourceTechnicalName, TrackedObjectType.CPI_IFLOW, agentId, organizationId
        );
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Can't find source IFlow by name %s".formatted(sourceTechnicalName));
        }
        return sourceTrackedObject;
    }

    /**
     * The source package's external id comes from the tracked object's stored additional data, so
     * the download targets the package recorded at the last sync. The model is named after the
     * tracked object, which was found by sourceTechnicalName.
     */
    private IFlowModel downloadSourceIFlowModel(RequestContext requestContext,
                                                TrackedObject sourceTrackedObject) {
        String sourcePackageExternalId = sourceTrackedObject.getDeserializedAdditionalData().getPackageExternalId();
        byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
            requestContext,
            sourcePackageExternalId,
            sourceTrackedObject.getExternalId()
        );
        return IFlowModel.create(
            sourceTrackedObject.getName(),
            bundledModel
        );
    }

    /**
     * Parses only the BPMN file of the downloaded bundle to obtain its sender list, then applies
     * the shared sender rule.
     */
    private static void validateSourceIsSupportedForCopy(String sourceTechnicalName, IFlowModel iFlowModel) {
        byte[] bpmnModel = iFlowModel.getIFlowModelFiles().getBpmnModel();
        List<SenderMetadata> senders = IFlowModelParser.parseIFlow(bpmnModel, sourceTechnicalName).getSenderMetadataList();
        validateSendersAreSupportedForCopy(sourceTechnicalName, senders);
    }

    /**
     * Zero or two senders fail with the count in the message. One sender of another type fails
     * with that type named. The type check is a case-sensitive exact match, so a null component
     * type also fails. getFirst is reached only after size is confirmed to be 1.
     */
    private static void validateSendersAreSupportedForCopy(String sourceTechnicalName, List<SenderMetadata> senders) {
        int senderCount = senders.size();
        if (senderCount != 1) {
            throw new ApplicationException(
                "Cannot copy IFlow '%s': it has %d sender endpoint(s). Only IFlows with exactly one ProcessDirect sender can be copied automatically. Copy the IFlow manually in CPI and use 'Reuse' mode instead.".formatted(sourceTechnicalName, senderCount)
            );
        }
        SenderMetadata sender = senders.getFirst();
        String componentType = sender.getComponentType();
        // only a ProcessDirect sender adapter is supported
        if (!"ProcessDirect".equals(componentType)) {
            throw new ApplicationException(
                "Cannot copy IFlow '%s': its sender adapter is '%s'. Only IFlows with a ProcessDirect sender can be copied automatically. Copy the IFlow manually in CPI and use 'Reuse' mode instead.".formatted(sourceTechnicalName, componentType)
            );
        }
    }

    /**
     * The package is created with a fixed description, vendor and version. The create call's
     * result is not used; instead the package is read back by technical name, and that read
     * supplies the external id copyIFlow needs.
     */
    private IntegrationPackage createIntegrationPackage(RequestContext requestContext,
                                                        String packageTechnicalName,
                                                        String packageName) {
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(packageTechnicalName);
        createPackageRequest.setDisplayName(packageName);
        createPackageRequest.setShortDescription("Package for agreement IFlows");
        createPackageRequest.setVendor("ExampleVendor");
        createPackageRequest.setVersion("1.0");

        integrationPackageClient.createIntegrationPackage(requestContext, createPackageRequest);

        return integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, packageTechnicalName, true);
    }
}
