/*
 * Saves generated documentation text as a COMPLETED record within one transaction. It inserts a
 * new record when none is passed in, or overwrites the given one. The model name comes from the
 * organization's "openAiDefaultModel" property and must be present.
 */
package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import io.micrometer.common.util.StringUtils;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationGenerationPersistenceService {

    private final IflowDocumentationDao iflowDocumentationDao;
    private final PropertyDao propertyDao;

    @Transactional
    public IflowDocumentation persistGeneratedDocumentation(String trackedObjectId,
                                                            String newContentHash,
                                                            String generatedDocumentation,
                                                            IflowDocumentation existingDocumentation,
                                                            String payloadId,
                                                            String agentId,
                                                            String organizationId) {
        // The property is checked before any write. A missing or blank value throws
        // IllegalArgumentException, so nothing is inserted or updated.
        Property propertyModelKey = propertyDao.getByOrganizationIdAndName(organizationId, "openAiDefaultModel");
        if (propertyModelKey == null || StringUtils.isBlank(propertyModelKey.getValue())) {
            throw new IllegalArgumentException(String.format("Missing OpenAI model for organizationId=%s", organizationId));
        }
        String model = propertyModelKey.getValue();

        // A null existing record is the only signal for the insert path. The caller decides this
        // by passing or omitting the record it loaded.
        boolean isNewEntity = existingDocumentation == null;
        IflowDocumentation targetDocumentation;

        if (isNewEntity) {
            targetDocumentation = IflowDocumentation.newCompletedDocumentation(
                    trackedObjectId,
                    newContentHash,
                    generatedDocumentation,
                    payloadId,
                    model,
                    agentId,
                    organizationId
            );
            iflowDocumentationDao.insert(targetDocumentation);
        } else {
            // The update path replaces text, hash, payload reference and model, clears any earlier
            // generation error and marks the record COMPLETED. The batch id is left as it was.
            existingDocumentation.setLastUpdatedAt(new Date());
            existingDocumentation.setDocumentationText(generatedDocumentation);
            existingDocumentation.setContentHash(newContentHash);
            existingDocumentation.setPayloadId(payloadId);
            existingDocumentation.setErrorGenerationMsg(null);
            existingDocumentation.setStatus(IflowDocumentationStatus.COMPLETED);
            existingDocumentation.setModelName(model);
            iflowDocumentationDao.update(existingDocumentation);
            targetDocumentation = existingDocumentation;
        }

        log.debug(
                "#persistGeneratedDocumentation organizationId={} agentId={} trackedObjectId={} isNewEntity={} documentationId={}",
                organizationId,
                agentId,
                trackedObjectId,
                isNewEntity,
                targetDocumentation.getId()
        );
        // Returns the inserted entity or the same existing instance after update, so callers can
        // keep using whichever object they hold.
        return targetDocumentation;
    }
}
