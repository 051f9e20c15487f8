/*
 * Carries three archiving flags: whether archiving control is on, and whether sender and receiver
 * payload archiving are enforced. The flags are built from either the landscape's or the
 * transport's additional data.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.transport.Transport;

public record ArchivingOverride(boolean enableArchivingControl
    , boolean enforceSenderPayloadArchiving
    , boolean enforceReceiverPayloadArchiving) {

    /**
     * Composite landscapes with the locked version workflow take the flags from the transport
     * itself; any other landscape supplies them from its own additional data.
     */
    public static ArchivingOverride resolve(Transport transport) {
        return transport.getLandscape().isCompositeWithLockedVersionWorkflow() ?
            fromTransportData(transport.getDeserializedAdditionalData()) :
            fromLandscapeData(transport.getLandscape().getDeserializedAdditionalData());
    }

    public static ArchivingOverride fromLandscapeData(Landscape.AdditionalData landscapeData) {
        return new ArchivingOverride(
            landscapeData.isEnableArchivingControl()
            , landscapeData.isEnforceSenderPayloadArchiving()
            , landscapeData.isEnforceReceiverPayloadArchiving()
        );
    }

    public static ArchivingOverride fromTransportData(Transport.AdditionalData transportData) {
        return new ArchivingOverride(
            transportData.isEnableArchivingControl()
            , transportData.isEnforceSenderPayloadArchiving()
            , transportData.isEnforceReceiverPayloadArchiving()
        );
    }
}
