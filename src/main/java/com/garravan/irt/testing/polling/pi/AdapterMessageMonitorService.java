/*
 * Fetches adapter message monitor entries for a list of message ids through the client and
 * converts each one into AdapterFrameworkIrtData, dropping duplicates while keeping the client's
 * order.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Reads adapter framework data (message monitor entries) of PI/PO messages by their message ids.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AdapterMessageMonitorService {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtData(ConnectionProperties connectionProperties, List<String> messageIds) {
        log.debug("#getAdapterFrameworkIrtData(ConnectionProperties connectionProperties, List<String> messageIds): {}", messageIds);
        List<AdapterFrameworkIrtData> result = new ArrayList<>();
        // Null or empty ids return an empty, mutable list without calling the monitor.
        if (CollectionUtils.isEmpty(messageIds)) {
            return result;
        }
        List<AdapterFrameworkData> adapterFrameworkDataList = adapterMessageMonitorClient.getMessagesByIds(connectionProperties, messageIds);
        // A null reply from the client is treated as no data and gives an empty list.
        if (adapterFrameworkDataList != null) {
            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                AdapterFrameworkIrtData adapterFrameworkIrtData = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData);
                // Duplicates are found with contains, that is by AdapterFrameworkIrtData's equals,
                // so the first copy stays. The check scans the whole result for each item, so n
                // items cost about n squared comparisons.
                if (!result.contains(adapterFrameworkIrtData)) {
                    result.add(adapterFrameworkIrtData);
                }
            }
        }
        return result;
    }
}
