/*
 * Holds one page of AdapterFrameworkData with a string-keyed map of right-bound dates, and reports
 * whether another page is worth checking.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.MapUtils;

@AllArgsConstructor
@Getter
@Setter
public class MessageListResponseData {
    private List<AdapterFrameworkData> adapterFrameworkDataList;
    private Map<String, Date> rightBoundDateMap;

    // a full page of 500 entries means more pages may follow
    public boolean doesHavePagesToCheck() {
        // Both conditions must hold; a null map counts as empty, so 500 entries with an empty map
        // give false.
        return MapUtils.isNotEmpty(rightBoundDateMap) && adapterFrameworkDataList.size() >= 500;
    }
}
