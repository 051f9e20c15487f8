/*
 * Translates between the TPM client's object types and the tracked object types in both directions
 * with two fixed maps. Each of the ten pairs links constants of the same name, and each map is the
 * exact inverse of the other.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Holds only constants; the private constructor stops instantiation.
 */
public class CloudTpmTrackedObjectConstants {

    private CloudTpmTrackedObjectConstants() {
    }

    /**
     * A lookup of a type that is not listed returns null. The map is immutable, and
     * ImmutableMap.of rejects duplicate keys when the class is initialized.
     */
    public static final Map<TpmObjectType, TrackedObjectType> TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE = ImmutableMap.of(
        TpmObjectType.CLOUD_AGREEMENT, TrackedObjectType.CLOUD_AGREEMENT,
        TpmObjectType.CLOUD_AGREEMENT_TEMPLATE, TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
        TpmObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_TRADING_PARTNER,
        TpmObjectType.CLOUD_COMMUNICATION_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER,
        TpmObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_COMPANY_PROFILE,
        TpmObjectType.CLOUD_SUBSIDIARY, TrackedObjectType.CLOUD_SUBSIDIARY,
        TpmObjectType.CLOUD_MIG, TrackedObjectType.CLOUD_MIG,
        TpmObjectType.CLOUD_MAG, TrackedObjectType.CLOUD_MAG,
        TpmObjectType.CLOUD_B2B_SCENARIO, TrackedObjectType.CLOUD_B2B_SCENARIO,
        TpmObjectType.PD_PARTNER, TrackedObjectType.PD_PARTNER
    );

    /**
     * Must stay the exact inverse of the map above. A pair added to only one map makes a
     * round-trip lookup return null for that type.
     */
    public static final Map<TrackedObjectType, TpmObjectType> TRACKED_OBJECT_TYPE_TO_TPM_OBJECT_TYPE = ImmutableMap.of(
        TrackedObjectType.CLOUD_AGREEMENT, TpmObjectType.CLOUD_AGREEMENT,
        TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, TpmObjectType.CLOUD_AGREEMENT_TEMPLATE,
        TrackedObjectType.CLOUD_TRADING_PARTNER, TpmObjectType.CLOUD_TRADING_PARTNER,
        TrackedObjectType.CLOUD_COMMUNICATION_PARTNER, TpmObjectType.CLOUD_COMMUNICATION_PARTNER,
        TrackedObjectType.CLOUD_COMPANY_PROFILE, TpmObjectType.CLOUD_COMPANY_PROFILE,
        TrackedObjectType.CLOUD_SUBSIDIARY, TpmObjectType.CLOUD_SUBSIDIARY,
        TrackedObjectType.CLOUD_MIG, TpmObjectType.CLOUD_MIG,
        TrackedObjectType.CLOUD_MAG, TpmObjectType.CLOUD_MAG,
        TrackedObjectType.CLOUD_B2B_SCENARIO, TpmObjectType.CLOUD_B2B_SCENARIO,
        TrackedObjectType.PD_PARTNER, TpmObjectType.PD_PARTNER
    );
}
