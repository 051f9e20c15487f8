/*
 * MyBatis mapper for TestRun records: lookups by id, by criteria or by filter with a count, and
 * aggregates keyed by test case ids, such as run counts and last status with duration. It also
 * reads the message groups of given test runs, and is registered as testRunMapper and
 * batchTestRunMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestRunMapper {

    TestRun getById(String id);

    TestRun getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria);

    List<TestRun> selectByFilter(TestRunFilter testRunFilter);

    /**
     * Primitive int, so a null result from the statement makes MyBatis throw a BindingException
     * instead of returning 0.
     */
    int getCountOfTestRunsByFilter(TestRunFilter testRunFilter);

    List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds);

    /**
     * One triple per row, each holding a string, a result status and an integer.
     */
    List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds);

    /**
     * Unannotated list, bound as list or collection in the statement.
     */
    List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds);

    int insert(TestRun testRun);

    int update(TestRun testRun);

    int deleteByIds(List<String> ids);
}
