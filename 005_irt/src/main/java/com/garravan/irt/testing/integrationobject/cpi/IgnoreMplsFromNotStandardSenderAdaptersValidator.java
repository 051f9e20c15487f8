/*
 * Decides whether the option to ignore messages from non-standard sender adapters can apply to a
 * CPI integration object. A sender counts as standard only when its component type is simple and
 * it does not use client certificate auth. Both methods throw ApplicationException when there are
 * non-standard senders and no standard ones. The first method builds the two lists itself from the
 * sender metadata stored under the object's own technical name and is meant for enabling the
 * option. The second method takes lists built by the caller and checks them only during a
 * normal-data test run with the option enabled.
 */
package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.util.IFlowModelParser;

import java.util.ArrayList;
import java.util.List;

public class IgnoreMplsFromNotStandardSenderAdaptersValidator {

    /**
     * The first placeholder takes the technical name and the second takes advice that differs
     * between the two checks.
     */
    private static final String ERROR_MESSAGE = "Option 'Ignore messages from not standard sender adapters' is enabled on integration object '%s' that has only sender adapter types that are not supported natively (including HTTPS with certificate auth). It will not be possible to fetch any messages in that case. %s";

    public static void validateIfItIsPossibleToEnableIgnoreMplsFromNotStandardSenderAdaptersOption(
            CpiIntegrationObjectData cpiIntegrationObjectData
    ) {
        List<SenderMetadata> standardTypesSenderMetadataList = new ArrayList<>();
        List<SenderMetadata> notStandardTypesSenderMetadataList = new ArrayList<>();
        // When no sender metadata is stored under the object's own technical name, both lists stay
        // empty and no exception is thrown.
        cpiIntegrationObjectData
                .getDeserializedAdditionalData()
                .getIflowTechnicalNameToSenderMetadataList()
                .getOrDefault(cpiIntegrationObjectData.getTechnicalName(), new ArrayList<>())
                .forEach(senderMetadata -> {
                    // A sender whose component type is simple still counts as non-standard when it
                    // uses client certificate auth.
                    if (IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType()) && !senderMetadata.isClientCertificateAuthType()) {
                        standardTypesSenderMetadataList.add(senderMetadata);
                    } else {
                        notStandardTypesSenderMetadataList.add(senderMetadata);
                    }
                });
        // For example, senders [simple, simple with certificate auth] give one standard and one
        // non-standard sender and pass, while [simple with certificate auth] alone throws.
        if (!notStandardTypesSenderMetadataList.isEmpty() && standardTypesSenderMetadataList.isEmpty()) {
            throw new ApplicationException(
                    ERROR_MESSAGE.formatted(
                            cpiIntegrationObjectData.getTechnicalName(),
                            "Do not enable that option or split your IFlow using Process Direct adapter."
                    )
            );
        }
    }

    public static void validateIfItIsPossibleToIgnoreMplsFromNotStandardSenderAdaptersDuringTestRunning(
            List<SenderMetadata> standardTypesSenderMetadataList,
            List<SenderMetadata> notStandardTypesSenderMetadataList,
            CpiIntegrationObjectData cpiIntegrationFlowData,
            boolean normalDataTestingMode
    ) {
        boolean ignoreMplsFromNotStandardSenderAdapters = cpiIntegrationFlowData.getDeserializedAdditionalData().isIgnoreMplsFromNotStandardSenderAdapters();
        // If the option is off or the run is not in normal data testing mode, the lists are not
        // checked at all.
        if (
                ignoreMplsFromNotStandardSenderAdapters
                        && normalDataTestingMode
                        && !notStandardTypesSenderMetadataList.isEmpty()
                        && standardTypesSenderMetadataList.isEmpty()
        ) {
            throw new ApplicationException(
                    ERROR_MESSAGE.formatted(
                            cpiIntegrationFlowData.getTechnicalName(),
                            "Disable that option or split your IFlow using Process Direct adapter."
                    )
            );
        }
    }
}
