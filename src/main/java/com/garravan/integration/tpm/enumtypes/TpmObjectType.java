/*
 * Closed set of object kinds. IntegrationAdvisoryObjectVersion carries one in objectType, bound
 * from JSON by constant name.
 */
package com.garravan.integration.tpm.enumtypes;

/**
 * Kinds of Trading Partner Management / Integration Advisor objects, named like the matching
 * TrackedObjectType constants.
 */
public enum TpmObjectType {
    CLOUD_COMPANY_PROFILE,
    CLOUD_SUBSIDIARY,
    CLOUD_TRADING_PARTNER,
    CLOUD_COMMUNICATION_PARTNER,
    CLOUD_AGREEMENT_TEMPLATE,
    CLOUD_AGREEMENT,
    CLOUD_B2B_SCENARIO,
    CLOUD_MIG,
    CLOUD_MAG,
    PD_PARTNER
}
