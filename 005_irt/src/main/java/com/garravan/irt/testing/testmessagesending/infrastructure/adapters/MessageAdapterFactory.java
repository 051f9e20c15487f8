/*
 * Maps a component type name to the CPI message adapter for that channel, using six adapters
 * injected by Spring as shared instances. The lookup is a string switch, so matching is exact and
 * case-sensitive: "HTTPS" works but "https" does not, and "ProcessDirect" must use that mixed
 * case.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.CpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.HttpsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.IdocCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.JmsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.ProcessDirectCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.SoapCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.XiCpiMessageAdapter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MessageAdapterFactory {

    private final HttpsCpiMessageAdapter httpsMessageAdapter;

    private final SoapCpiMessageAdapter soapMessageAdapter;

    private final ProcessDirectCpiMessageAdapter processDirectMessageAdapter;

    private final IdocCpiMessageAdapter idocMessageAdapter;

    private final XiCpiMessageAdapter xiMessageAdapter;

    private final JmsCpiMessageAdapter httpToJmsAdapter;

    public CpiMessageAdapter getMessageAdapter(String componentType) {
        // A null component type makes the string switch throw NullPointerException; any other
        // unlisted name throws IllegalArgumentException naming the value.
        return switch (componentType) {
            case "HTTPS" -> httpsMessageAdapter;
            case "SOAP" -> soapMessageAdapter;
            case "IDOC" -> idocMessageAdapter;
            case "XI" -> xiMessageAdapter;
            case "ProcessDirect" -> processDirectMessageAdapter;
            // "JMS" is served by the adapter held in the field named httpToJmsAdapter.
            case "JMS" -> httpToJmsAdapter;
            default -> throw new IllegalArgumentException("Unsupported component type: " + componentType);
        };
    }
}
