/*
 * Graph of a local integration process that also carries its process name, fixed at construction,
 * and reports its type as LOCAL.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import lombok.Getter;

/**
 * The graph of a local integration process, called from the main process by a process call.
 */
@Getter
public class LocalProcessConversionResult extends ConversionResult {

    private final String localProcessName;

    public LocalProcessConversionResult(String localProcessName) {
        this.localProcessName = localProcessName;
    }

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.LOCAL;
    }
}
