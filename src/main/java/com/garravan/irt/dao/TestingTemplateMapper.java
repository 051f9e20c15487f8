/*
 * MyBatis mapper for TestingTemplate records, read by id, by testing template run ids, by criteria
 * or by TestSuiteFilter with a count. It is registered as testingTemplateMapper and
 * batchTestingTemplateMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestingTemplateMapper {

    TestingTemplate getById(String id);

    TestingTemplate getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    /**
     * Looks templates up from run ids, not template ids; an unannotated list is bound as list or
     * collection.
     */
    List<TestingTemplate> getByTestingTemplateRunIds(List<String> testingTemplateRunIds);

    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria testingTemplateSearchCriteria);

    List<TestingTemplate> selectByFilter(TestSuiteFilter testSuiteFilter);

    /**
     * Boxed Integer, so a null count reaches the caller rather than failing as a primitive would.
     */
    Integer getCountOfTestSuitesByFilter(TestSuiteFilter testSuiteFilter);

    /**
     * Returns one Counter per row for the given template ids.
     */
    List<Counter> selectRecordingRequestsCountForTestingTemplates(List<String> testingTemplateIds);

    int insert(TestingTemplate testingTemplate);

    int update(TestingTemplate testingTemplate);

    int deleteByIds(List<String> ids);
}
