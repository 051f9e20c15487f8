/*
 * Lists sender adapters with their technical names, which match the constant names except for
 * PROCESS_DIRECT ("ProcessDirect"), so use getTechnicalName rather than name() where the technical
 * name is needed.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Sender adapters a message can be sent through; the technical name is the CPI component type.
 */
@Getter
@RequiredArgsConstructor
public enum SupportedAdapterType {
    HTTPS("HTTPS"),
    SOAP("SOAP"),
    IDOC("IDOC"),
    XI("XI"),
    PROCESS_DIRECT("ProcessDirect"),
    JMS("JMS");

    private final String technicalName;
}
