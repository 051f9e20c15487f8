package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Checks the chosen agreement template version against the versions currently on the Integration
 * Suite. Every rejection surfaces as AgreementTemplateValidationException.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementTemplateVersionValidator {

    /**
     * Version label compared against the latest version. When the latest version is a Draft, the
     * version before it is also accepted.
     */
    private static final String DRAFT_VERSION = "Draft";

    private final AgreementTemplateClient agreementTemplateClient;

    /**
     * Validates whether the selected {@link TrackedObject Agreement Template} still exists on the
     * Integration Suite and can be used as a source for agreement creation. The validation logic is:
     * <ol>
     *     <li>fetch all currently available versions of the template by its <code>externalId</code>;</li>
     *     <li>reject if the template is not found or no versions are left;</li>
     *     <li>reject if the selected version is not present in the fetched versions;</li>
     *     <li>reject if the selected version is neither the latest one (by version number, then
     *     <code>modifiedAt</code>) nor, when the latest one is a <code>Draft</code>, the version
     *     directly before it.</li>
     * </ol>
     */
    public void validate(TrackedObject agreementTemplate, RequestContext requestContext) {
        log.debug("#validate: agreementTemplate = {}", agreementTemplate);

        String externalId = agreementTemplate.getExternalId();
        String externalVersionId = agreementTemplate.getExternalVersionId();
        String displayedName = agreementTemplate.getDisplayedName();

        List<AgreementTemplateMetadata> versions;
        try {
            // Only a 404 is mapped to "not found". Other HTTP errors propagate unchanged.
            versions = agreementTemplateClient.getAgreementTemplateVersions(requestContext, externalId);
        } catch (HttpClientErrorException.NotFound ex) {
            throw groupNotFoundException(displayedName, externalId, ex);
        }

        // A null or empty list is treated like a missing template. This also means
        // computeAllowedExternalVersionIds never receives an empty list.
        if (CollectionUtils.isEmpty(versions)) {
            throw groupNotFoundException(displayedName, externalId, null);
        }

        // The existence check runs before the "latest" check, so a deleted version gets its own
        // message instead of "not latest".
        boolean selectedVersionExistsOnIs = versions.stream()
            .anyMatch(version -> version.getObjectId().equals(externalVersionId));
        if (!selectedVersionExistsOnIs) {
            throw new AgreementTemplateValidationException(
                String.format(
                    "The selected version of Agreement Template '%s' (%s) no longer exists on the Integration Suite (it was likely deleted). " +
                    "Synchronize the agent and pick a current version.",
                    displayedName,
                    agreementTemplate.getVersion()
                )
            );
        }

        Set<String> allowedExternalVersionIds = computeAllowedExternalVersionIds(versions);
        if (!allowedExternalVersionIds.contains(externalVersionId)) {
            throw new AgreementTemplateValidationException(
                String.format(
                    "The selected version of Agreement Template '%s' (%s) is no longer the latest active version (or its Draft). " +
                    "Synchronize the agent and pick the latest version.",
                    displayedName,
                    agreementTemplate.getVersion()
                )
            );
        }
    }

    private static AgreementTemplateValidationException groupNotFoundException(
        String displayedName,
        String externalId,
        Throwable cause
    ) {
        String message = String.format(
            "Agreement Template '%s' (externalId = '%s') no longer exists on the Integration Suite. " +
            "Synchronize the agent and pick another Agreement Template.",
            displayedName,
            externalId
        );
        return new AgreementTemplateValidationException(message, cause);
    }

    /**
     * Sorts by version number, with ties broken by later modifiedAt placing that entry last.
     * Example: versions 1, 2 and 3, where 3 is "Draft", allow the ids of 3 and 2. If 3 is not a
     * Draft, only 3 is allowed. A single Draft version allows only itself.
     */
    private static Set<String> computeAllowedExternalVersionIds(List<AgreementTemplateMetadata> versions) {
        List<AgreementTemplateMetadata> sorted = versions.stream()
            .sorted(
                Comparator
                    .comparingInt(AgreementTemplateMetadata::getVersionNumber)
                    .thenComparing(version -> version.resolveLatestAdministrativeData().getModifiedAt())
            )
            .toList();

        Set<String> allowed = new LinkedHashSet<>();
        AgreementTemplateMetadata latest = sorted.get(sorted.size() - 1);
        allowed.add(latest.getObjectId());

        if (DRAFT_VERSION.equals(latest.getVersion()) && sorted.size() > 1) {
            AgreementTemplateMetadata previous = sorted.get(sorted.size() - 2);
            allowed.add(previous.getObjectId());
        }
        return allowed;
    }
}
