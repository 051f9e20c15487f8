/*
 * Pairs one page of AdapterFrameworkData records with a Date used for pagination; objects come
 * only from the static of(list, date) factory and expose getters only.
 */
package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(staticName = "of")
public class GetMessagesByScenarioIdsResult {

    private List<AdapterFrameworkData> adapterFrameworkDataList;
    private Date paginationDate;
}
