/*
 * Records a request to generate or regenerate documentation for one tracked object within a single
 * transaction. It checks the agent, loads the object and its payload through the inherited helpers
 * and hashes the payload. It then inserts a new PENDING record, or resets the existing one to
 * PENDING. An existing record is left alone when it is IN_BATCH with unchanged content. A
 * completed record with unchanged content causes DocumentationUpToDateException unless
 * regeneration is forced. Any exception that is not an ApplicationException is logged and wrapped
 * in one.
 */
package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.agent.AgentValidator;

import io.micrometer.common.util.StringUtils;

import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class IflowDocumentationRequestPersistenceService extends AbstractIflowDocumentationService {

    private final PropertyDao propertyDao;

    /**
     * An explicit constructor is needed because the base class's generated constructor takes only
     * the three shared DAOs; PropertyDao is kept here.
     */
    public IflowDocumentationRequestPersistenceService(
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectDao trackedObjectDao,
            IflowDocumentationDao iflowDocumentationDao,
            PropertyDao propertyDao
    ) {
        super(blobStoreEntryDao, trackedObjectDao, iflowDocumentationDao);
        this.propertyDao = propertyDao;
    }

    /**
     * batchMode is only logged further down; it does not change which record is written.
     */
    @Transactional
    public void createDocumentationRequest(String trackedObjectId,
                                           boolean forceRegeneration,
                                           Agent agent,
                                           String organizationId,
                                           boolean batchMode) {
        String agentId = agent.getId();
        log.debug("#createDocumentationRequest trackedObjectId={}, agent={}", trackedObjectId, agent.getSystemId());
        try {
            // The agent check runs first, before any database lookup for the object or payload.
            AgentValidator.validateIfIFlowDocumentationIsEnabledInAgent(agent);

            TrackedObject trackedObject = getTrackedObject(trackedObjectId, agentId, organizationId);
            byte[] payloadBytes = getPayloadBytes(trackedObject, organizationId);

            // The hash is taken over the decompressed bytes, so the same content always yields the
            // same hash whatever its stored form.
            String newContentHash = generateContentHash(payloadBytes);

            persistDocumentationRequest(
                    trackedObjectId,
                    newContentHash,
                    trackedObject.getPayloadId(),
                    forceRegeneration,
                    agentId,
                    organizationId,
                    batchMode
            );
        } catch (ApplicationException exception) {
            // ApplicationException is rethrown unchanged so the caller sees the original message.
            // For example, a missing tracked object keeps its "TrackedObject not found" text.
            throw exception;
        } catch (Exception exception) {
            log.error(
                    "Failed to enqueue documentation generation for trackedObjectId={}, agentId={}, organizationId={}",
                    trackedObjectId,
                    agentId,
                    organizationId,
                    exception
            );
            // Everything else is wrapped, including the IllegalArgumentException for a missing
            // model property. The original exception is kept as the cause.
            throw new ApplicationException("Failed to enqueue documentation generation", exception);
        }
    }

    private void persistDocumentationRequest(String trackedObjectId,
                                             String newContentHash,
                                             String payloadId,
                                             boolean forceRegeneration,
                                             String agentId,
                                             String organizationId,
                                             boolean batchMode) {
        log.debug(
                "#persistDocumentationRequest trackedObjectId={}, agentId={}, organizationId={}, forceRegeneration={}, batchMode={}",
                trackedObjectId,
                agentId,
                organizationId,
                forceRegeneration,
                batchMode
        );

        // Checked before the record lookup, so an organization without a model setting never gets
        // a record inserted or reset.
        Property propertyModelKey = propertyDao.getByOrganizationIdAndName(organizationId, "openAiDefaultModel");
        if (propertyModelKey == null || StringUtils.isBlank(propertyModelKey.getValue())) {
            throw new IllegalArgumentException(String.format("Missing OpenAI model for organizationId=%s", organizationId));
        }

        IflowDocumentation existingDocumentation = iflowDocumentationDao.findByTrackedObjectId(
                trackedObjectId,
                agentId,
                organizationId
        );

        // With no record yet, a fresh PENDING record is inserted holding the hash, payload id and
        // model, and the method ends there.
        if (existingDocumentation == null) {
            IflowDocumentation pendingDocumentation = IflowDocumentation.newPendingDocumentation(
                    trackedObjectId,
                    newContentHash,
                    payloadId,
                    propertyModelKey.getValue(),
                    agentId,
                    organizationId
            );
            iflowDocumentationDao.insert(pendingDocumentation);
            log.debug(
                    "#persistDocumentationRequest created new PENDING documentation id={}, trackedObjectId={}, agentId={}",
                    pendingDocumentation.getId(),
                    trackedObjectId,
                    agentId
            );
            return;
        }

        // A record already in a batch with the same content is not reset, so it keeps its batch
        // id. For example, stored hash h1 with new hash h1 and no force returns here. A new hash
        // h2 falls through and is reset to PENDING with its batch id cleared.
        if (existingDocumentation.getStatus() == IflowDocumentationStatus.IN_BATCH
                && !forceRegeneration
                && Objects.equals(existingDocumentation.getContentHash(), newContentHash)) {
            log.debug(
                    "#persistDocumentationRequest skipping, documentation is IN_BATCH id={}, trackedObjectId={}, agentId={}",
                    existingDocumentation.getId(),
                    trackedObjectId,
                    agentId
            );
            return;
        }

        // At this point the record exists and is not an unforced, unchanged IN_BATCH record. The
        // check throws only for an unforced, unchanged COMPLETED record; any other status is reset
        // even if the hash is the same.
        validateNewAgainstOldHash(existingDocumentation, newContentHash, forceRegeneration);

        // The reset clears text, batch id and error message and sets status back to PENDING, so
        // the record carries the new hash, payload and model with no earlier output.
        existingDocumentation.setContentHash(newContentHash);
        existingDocumentation.setPayloadId(payloadId);
        existingDocumentation.setModelName(propertyModelKey.getValue());
        existingDocumentation.setStatus(IflowDocumentationStatus.PENDING);
        existingDocumentation.setDocumentationText(null);
        existingDocumentation.setLastUpdatedAt(new Date());
        existingDocumentation.setBatchId(null);
        existingDocumentation.setErrorGenerationMsg(null);
        iflowDocumentationDao.update(existingDocumentation);

        log.debug(
                "#persistDocumentationRequest updated to PENDING documentation id={}, trackedObjectId={}, agentId={}",
                existingDocumentation.getId(),
                trackedObjectId,
                agentId
        );
    }
}
