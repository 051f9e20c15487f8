/*
 * MyBatis mapper for TestRunResult records, read by id, criteria, filter or test case and written
 * by insert, update and bulk delete. It is registered as testRunResultMapper and
 * batchTestRunResultMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestRunResultMapper {

    TestRunResult getById(String id);

    TestRunResult getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria);

    List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter);

    /**
     * Returns a primitive int, so a null result from the statement throws a BindingException.
     */
    int getCountOfTestRunResultsByFilter(TestRunResultFilter testRunResultFilter);

    List<TestRunResult> selectByTestCaseId(String testCaseId);

    int insert(TestRunResult testRunResult);

    int update(TestRunResult testRunResult);

    /**
     * The int counts deleted rows only through the SIMPLE mapper.
     */
    int deleteByIds(List<String> ids);
}
