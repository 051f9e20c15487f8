/*
 * Rewrites an inbound payload in place so that the first match of a configured regex carries a
 * generated aggregation correlation id. The entry is stringified, capture group 1 of the match is
 * replaced by the configured prefix plus the given id, optionally passed through a template, and
 * the result is written back both as bytes in the entry's encoding and as its cached string.
 */
package com.garravan.irt.testing.testmessagesending.application.pi;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.testing.polling.pi.exception.GroupNotFoundByRegexException;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AggregationTestingCorrelationIdEnricher {

    /**
     * Prepended to every generated id; read once at construction from the property named in the
     * constructor.
     */
    private final String aggregationTestingDynamicCorrelationIdPrefixForMessageSending;

    public AggregationTestingCorrelationIdEnricher(
            @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-message-sending:}") String aggregationTestingDynamicCorrelationIdPrefixForMessageSending
    ) {
        this.aggregationTestingDynamicCorrelationIdPrefixForMessageSending = aggregationTestingDynamicCorrelationIdPrefixForMessageSending;
    }

    public void injectAggregationCorrelationIdToTheInboundMessagePayload(Message inboundMessage,
                                                                         BlobStoreEntry inboundMessagePayload,
                                                                         IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings,
                                                                         String correlationId) {
        // The string form is produced first because the regex runs on it.
        inboundMessagePayload.stringifyPayload();
        String stringifiedPayloadWithInjectedCorrelationId = inboundMessagePayload.getStringifiedPayload();
        Pattern pattern = Pattern.compile(aggregationSettings.getInboundMessageCorrelationIdRegex());
        Matcher matcher = pattern.matcher(stringifiedPayloadWithInjectedCorrelationId);
        // Only the first match is rewritten; with no match, nothing is written back.
        if (matcher.find()) {
            // Group 1 marks what to replace, so a regex with no capture group is rejected.
            if (matcher.groupCount() < 1) {
                throw new GroupNotFoundByRegexException(String.format(
                        "Group 1 is not found by regex %s in payload",
                        aggregationSettings.getInboundMessageCorrelationIdRegex()
                ));
            }
            String aggregationGroupCorrelationId = aggregationTestingDynamicCorrelationIdPrefixForMessageSending + correlationId;
            log.trace("AggregationGroupCorrelationId for inbound message {}: {}", inboundMessage.getId(), aggregationGroupCorrelationId);
            String replacementStringWithAggregationGroupCorrelationId = aggregationGroupCorrelationId;
            // The template gets the id as its single format argument, e.g. "<Id>%s</Id>" turns
            // "P-42" into "<Id>P-42</Id>"; a blank template uses the bare id.
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())) {
                replacementStringWithAggregationGroupCorrelationId = String.format(
                        aggregationSettings.getInboundMessageCorrelationIdTemplate(),
                        aggregationGroupCorrelationId
                );
            }
            log.trace("The string '{}' will be injected to the inbound message {}", replacementStringWithAggregationGroupCorrelationId, inboundMessage.getId());
            // Only group 1 is swapped and the rest of the match kept: for payload
            // "<a><Id>X</Id></a>", regex "<Id>(.*?)</Id>", prefix "P-" and id "42", the match
            // starts at 3 and group 1 spans 7 to 8, so the pieces are "<Id>", "P-42" and "</Id>",
            // and appendTail yields "<a><Id>P-42</Id></a>".
            String fullMatch = matcher.group();
            final int start = matcher.start();
            StringBuffer buf = new StringBuffer();
            matcher.appendReplacement(buf, fullMatch.substring(0, matcher.start(1) - start) +
                    replacementStringWithAggregationGroupCorrelationId +
                    fullMatch.substring(matcher.end(1) - start, matcher.end() - start));
            stringifiedPayloadWithInjectedCorrelationId = matcher.appendTail(buf).toString();
            try {
                inboundMessagePayload.setPayload(stringifiedPayloadWithInjectedCorrelationId.getBytes(inboundMessagePayload.getEncoding()));
                inboundMessagePayload.setStringifiedPayload(stringifiedPayloadWithInjectedCorrelationId);
            } catch (UnsupportedEncodingException ex) {
                // An unsupported encoding name becomes an unchecked IllegalStateException that
                // keeps the original cause.
                throw new IllegalStateException(ExceptionUtils.getMessage(ex), ex);
            }
        }
    }
}
