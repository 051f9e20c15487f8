/*
 * Picks the test message sender for an inbound message, first by the source-system platform read
 * from the message's deserialized additional data and, for CPI only, then by the message's object
 * type. The five senders are injected once by Spring and handed out as shared instances, so every
 * caller gets the same bean for the same route.
 */
package com.garravan.irt.testing.testmessagesending.application.factory;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.testing.testmessagesending.application.ApiManagementTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.B2BScenarioTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.CpiEventMeshTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.CpiIFlowTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.pi.ProTestMessageSender;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MessageSenderAdapterFactory {

    private final ApiManagementTestMessageSender apiManagementMessageSenderAdapter;

    private final CpiIFlowTestMessageSender cpiMessageSenderAdapter;

    private final ProTestMessageSender proMessageSenderAdapter;

    private final CpiEventMeshTestMessageSender cpiEventMeshTestMessageSender;

    private final B2BScenarioTestMessageSender b2BScenarioTestMessageSender;

    public TestMessageSender getMessageSenderAdapter(Message inboundMessage) {
        Platform platform = inboundMessage.getDeserializedAdditionalData().getSourceSystemPlatform();
        // A null platform makes this enum switch throw NullPointerException before any case runs;
        // any platform besides CPI, PRO and API_MANAGEMENT ends in the IllegalArgumentException
        // below.
        return switch (platform) {
            case CPI -> switch (inboundMessage.getObjectType()) {
                case EVENT_MESH -> cpiEventMeshTestMessageSender;
                case B2B_SCENARIO -> b2BScenarioTestMessageSender;
                // Every CPI object type other than EVENT_MESH and B2B_SCENARIO goes to the iFlow
                // sender.
                default -> cpiMessageSenderAdapter;
            };
            case PRO -> proMessageSenderAdapter;
            case API_MANAGEMENT -> apiManagementMessageSenderAdapter;
            default -> throw new IllegalArgumentException("No MessageSenderAdapter found for platform: " + platform);
        };
    }
}
