/*
 * Graph of an exception subprocess; it differs from the base graph only in reporting its process
 * type as EXCEPTION_SUBPROCESS.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

/**
 * The graph of the exception subprocess of an integration process.
 */
public class ExceptionSubprocessConversionResult extends ConversionResult {

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.EXCEPTION_SUBPROCESS;
    }
}
