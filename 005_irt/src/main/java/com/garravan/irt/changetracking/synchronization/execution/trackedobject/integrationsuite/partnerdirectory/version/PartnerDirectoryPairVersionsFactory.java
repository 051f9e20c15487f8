/*
 * Chooses the VersionsPairCreator for a tracked object type: PD_PARTNER and ALTERNATIVE_PARTNER
 * get their own creators, and every other type, null included, falls to the parameter creator.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PartnerDirectoryPairVersionsFactory {

    private final PartnerVersionsPairCreator partnerVersionsPairCreator;
    private final AlternativePartnerVersionsPairCreator alternativePartnerVersionsPairCreator;
    private final PartnerDirectoryParameterVersionsPairCreator partnerDirectoryParameterVersionsPairCreator;

    public VersionsPairCreator initializeVersionCreator(TrackedObjectType trackedObjectType) {
        if (trackedObjectType == TrackedObjectType.PD_PARTNER) {
            return partnerVersionsPairCreator;
        } else if (trackedObjectType == TrackedObjectType.ALTERNATIVE_PARTNER) {
            return alternativePartnerVersionsPairCreator;
        } else {
            // The fallback's retriever accepts only binary and string parameters, so other types
            // fail later with IllegalArgumentException.
            return partnerDirectoryParameterVersionsPairCreator;
        }
    }

}
