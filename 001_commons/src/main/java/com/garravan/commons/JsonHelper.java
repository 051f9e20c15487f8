/*
 * Fetches an order number from a JSON payload using semicolon-separated JSONPath expressions, the
 * JSON counterpart of the XML lookup in DocumentHelper; a failure yields the caller's default.
 */
package com.garravan.commons;

import com.garravan.diff.core.enumeration.FileType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class JsonHelper {

    public static String fetchOrderNumberFromJsonPayload(byte[] decompressedMessage,
                                                         FileType messageType,
                                                         String compressedOrderExpressions,
                                                         String defaultOrderNumberValue,
                                                         boolean useAlphaNumericOrderNumber) {
        String result = defaultOrderNumberValue;
        try {
            // A LinkedHashSet drops duplicate expressions but keeps their given order, so the
            // first expression that yields a usable value wins.
            Set<String> orderExpressions = new LinkedHashSet<>();
            if (StringUtils.isNotBlank(compressedOrderExpressions)) {
                orderExpressions.addAll(Arrays.asList(compressedOrderExpressions.split(";")));
            }
            // Any type other than JSON, an empty payload and an empty expression list all return
            // the default unchanged.
            if (ArrayUtils.isNotEmpty(decompressedMessage)
                    && CollectionUtils.isNotEmpty(orderExpressions)
                    && FileType.JSON.equals(messageType)) {
                String orderNumFromPayload;
                if (useAlphaNumericOrderNumber) {
                    orderNumFromPayload = Utils.getAlphaNumericValueFromJsonByJsonPath(decompressedMessage, orderExpressions);
                } else {
                    orderNumFromPayload = Utils.getDigitalValueFromJsonByJsonPath(decompressedMessage, orderExpressions);
                }
                if (orderNumFromPayload != null) {
                    // Values longer than 50 characters keep only their first 50, e.g. a
                    // 60-character id is cut to 50.
                    if (orderNumFromPayload.length() > 50) {
                        orderNumFromPayload = orderNumFromPayload.substring(0, 50);
                    }
                    result = orderNumFromPayload;
                }
            }
        } catch (Exception ex) {
            // The Utils JSONPath helpers catch errors per expression, so this catch sees failures
            // outside those per-expression loops and keeps the default.
            log.error(String.format("Couldn't fetch order number from the payload. Default value: '%s' will be returned. Cause: %s", defaultOrderNumberValue, ex.getMessage()), ex);
        }
        return result;
    }
}
