/*
 * Searches metrics and metric specs by criteria, inserts both, and deletes an organization's
 * metrics up to a toDate cutoff.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricSpecSearchCriteria;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MetricMapper {

    List<Metric> searchByCriteria(MetricSearchCriteria metricSearchCriteria);

    List<MetricSpec> searchMetricSpecsByCriteria(MetricSpecSearchCriteria metricSpecSearchCriteria);

    int insertMetricSpec(MetricSpec metricSpec);

    int insert(Metric metric);

    /**
     * Returns the number of rows removed, which is zero when nothing matches.
     */
    int deleteByOrganizationIdAndToDate(@Param("organizationId") String organizationId, @Param("toDate") Date toDate);
}
