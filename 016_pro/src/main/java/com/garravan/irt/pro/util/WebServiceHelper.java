/*
 * Releases the HTTP resources behind a Spring web service template, doing nothing for a null
 * template, an empty sender list, or a first sender that is not HttpComponents-based.
 */
package com.garravan.irt.pro.util;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

public class WebServiceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServiceHelper.class);

    public static void shutdownConnection(WebServiceTemplate webServiceTemplate) {
        try {
            // Only the first message sender is checked and destroyed; any later senders are left
            // open.
            if (webServiceTemplate != null && ArrayUtils.isNotEmpty(webServiceTemplate.getMessageSenders()) && webServiceTemplate.getMessageSenders()[0] instanceof HttpComponentsMessageSender) {
                ((HttpComponentsMessageSender) webServiceTemplate.getMessageSenders()[0]).destroy();
            }
        } catch (Exception ex) {
            // Errors are logged, not rethrown, so shutdown never fails the caller.
            LOGGER.error("Error occurred while shutting down web service connection", ex);
        }
    }
}
