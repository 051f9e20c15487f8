/*
 * Chooses which sender metadata entry of a test run applies to an inbound message. An empty list
 * fails at once. When the message's model step id is still the placeholder, or the test runs on a
 * sender scenario with an id, an entry is picked through ordered fallbacks. Otherwise an entry
 * must exist whose related ids contain the message's model step id, or an exception is thrown.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class SenderMetadataResolver {

    public static SenderMetadata getSenderMetadata(TestRun testRun, Message.AdditionalData inboundMessageAdditionalData) {
        List<SenderMetadata> senderMetadataList = testRun.getDeserializedAdditionalData().getSenderMetadataList();
        // Checked before any branch, so the later get(0) fallbacks never run on an empty list.
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException(
                String.format("Test run %s has empty sender metadata list", testRun.getId())
            );
        }
        IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
        // model step id is not known yet or the test runs on a sender scenario: pick the sender metadata heuristically
        if ("${determineDuringFirstRun}".equals(inboundMessageAdditionalData.getModelStepId())
            || (usedTestConfiguration.isRunOnSenderScenario() && usedTestConfiguration.getSenderScenarioId() != null)) {

            // First preference is a Timer-started entry whose component type is HTTPS; the first
            // such entry in list order wins.
            Optional<SenderMetadata> timerSenderMetadata = senderMetadataList.stream()
                .filter(senderMetadata -> "Timer".equals(senderMetadata.getInitialComponentType())
                    && "HTTPS".equals(senderMetadata.getComponentType()))
                .findFirst();
            if (timerSenderMetadata.isPresent()) {
                return timerSenderMetadata.get();
            }
            // Next preference is the entry whose related ids contain the first model step id of
            // the sender scenario; if no entry has it, a warning is logged and the first entry is
            // used.
            if (inboundMessageAdditionalData.getFirstModelStepIdOfSenderScenario() != null) {
                return senderMetadataList.stream()
                    .filter(
                        senderMetadata -> senderMetadata.getIdsRelatedToThisProcess().contains(inboundMessageAdditionalData.getFirstModelStepIdOfSenderScenario())
                    )
                    .findFirst()
                    .orElseGet(
                        () -> {
                            log.warn(
                                "Couldn't find matching sender metadata by first modelStepId of sender scenario {}. Returning first sender metadata in the list.",
                                inboundMessageAdditionalData.getFirstModelStepIdOfSenderScenario()
                            );
                            return senderMetadataList.get(0);
                        }
                    );
            }
            // With no timer entry and no first step id of the sender scenario, the first entry in
            // the list is used.
            return senderMetadataList.get(0);

        } else {
            // Exact lookup: entries are scanned in list order and the first one listing the
            // message's model step id among its related ids is returned.
            for (SenderMetadata currentSenderMetadata : senderMetadataList) {
                for (String id : currentSenderMetadata.getIdsRelatedToThisProcess()) {
                    if (id.equals(inboundMessageAdditionalData.getModelStepId())) {
                        return currentSenderMetadata;
                    }
                }
            }
            // Reached when no entry matches, which includes a null model step id, because
            // equals(null) is false for every id.
            throw new ApplicationException(
                String.format("Cannot find senderMetadata by modelStepId %s", inboundMessageAdditionalData.getModelStepId())
            );
        }
    }
}
