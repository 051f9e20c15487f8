/*
 * Forwards test run reads, searches, counts and writes to TestRunMapper, getting the mapper from
 * the inherited getMapperWithCurrentContext. Overloads without a batchMode argument pass
 * isBatchContext(), so they follow the context the base class reports, while getById takes the
 * mapper with no flag at all. Queries keyed by a list of test case or test run ids hand that list
 * and a mapper method reference to the applyMethodWithStringCollectionArgument helpers, which
 * return the mapper's list or count.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Test runs.
 */
@Component
@DaoComponent
public class TestRunDao extends AbstractDao<TestRunMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTestRunMapper, while the first
     * argument takes the default TestRunMapper bean.
     */
    public TestRunDao(
        TestRunMapper mapper,
        @Qualifier("batchTestRunMapper") TestRunMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Unlike the other reads, this one passes no batchMode flag and no organization id, so it
     * finds the run by id alone.
     */
    public TestRun getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    /**
     * Delegates to the three-argument form with isBatchContext(), so both overloads end in the
     * same mapper query.
     */
    public TestRun getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TestRun getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria) {
        return searchByCriteria(testRunSearchCriteria, isBatchContext());
    }

    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testRunSearchCriteria);
    }

    /**
     * selectByFilter and getCountOfTestRunsByFilter take the same TestRunFilter, so a page of rows
     * and its total count can be read with one filter object.
     */
    public List<TestRun> selectByFilter(TestRunFilter testRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(testRunFilter);
    }

    public int getCountOfTestRunsByFilter(TestRunFilter testRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestRunsByFilter(testRunFilter);
    }

    /**
     * Pairs of test case id and number of its runs.
     */
    public List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        // The receiver of the method reference is evaluated once, when this line runs, so the
        // mapper chosen by batchMode serves every call the helper makes with the id list.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds, getMapperWithCurrentContext(batchMode)::selectCountOfTestCaseRunsByTestCaseIds
        );
    }

    /**
     * Per test case id, the status and the duration of its last run.
     */
    public List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds, getMapperWithCurrentContext(batchMode)::selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds
        );
    }

    /**
     * The message groups of the given test runs that are to be sent again in a regression run.
     */
    public List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds, boolean batchMode) {
        // Same pattern as above: the id list and a bound method reference go to the helper, which
        // returns the message groups as a single list.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testRunIds, getMapperWithCurrentContext(batchMode)::selectMessagesForRegressionTestRunning
        );
    }

    public int insert(TestRun testRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testRun);
    }

    public int update(TestRun testRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testRun);
    }

    /**
     * Only the ids list goes to the helper, and the mapper bound here performs every deleteByIds
     * call made with it.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
