/*
 * Bundles the filter, sort order and paging that MessageProcessingLogClient turns into query
 * options. Any part may be null and is then left out of the request.
 */
package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MessageProcessingLogSearchCriteria implements Serializable {

    /**
     * A null filter and a filter without conditions both send no $filter.
     */
    private Filter filter;
    private OrderBy orderBy;
    /**
     * Without a page config all matching logs are read in one request.
     */
    private PageConfig pageConfig;
}
