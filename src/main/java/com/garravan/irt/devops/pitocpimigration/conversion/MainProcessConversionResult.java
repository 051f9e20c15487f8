/*
 * Graph of the main integration process; it only fixes the process type to MAIN.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

/**
 * The graph of the main integration process of an iFlow.
 */
public class MainProcessConversionResult extends ConversionResult {

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.MAIN;
    }
}
