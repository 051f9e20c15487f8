/*
 * Forwards test run result reads, searches, counts and writes to TestRunResultMapper, getting the
 * mapper from the inherited getMapperWithCurrentContext. Most methods take an explicit batchMode
 * flag. The overloads without one pass isBatchContext(), and insert calls
 * getMapperWithCurrentContext() with no argument. Deleting by a list of ids goes through the
 * applyMethodWithStringCollectionArgumentAndThatReturnInt helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Test run results.
 */
@Component
@DaoComponent
public class TestRunResultDao extends AbstractDao<TestRunResultMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTestRunResultMapper, while the
     * first argument takes the default TestRunResultMapper bean.
     */
    public TestRunResultDao(
        TestRunResultMapper mapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public TestRunResult getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * Passes isBatchContext() as the flag, so this form and the three-argument form reach the same
     * mapper query.
     */
    public TestRunResult getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TestRunResult getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testRunResultSearchCriteria);
    }

    /**
     * selectByFilter and getCountOfTestRunResultsByFilter take the same filter, so a page of
     * results and its total count can be read with one TestRunResultFilter.
     */
    public List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(testRunResultFilter);
    }

    public int getCountOfTestRunResultsByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestRunResultsByFilter(testRunResultFilter);
    }

    public List<TestRunResult> selectByTestCaseId(String testCaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestCaseId(testCaseId);
    }

    /**
     * Insert has no batchMode overload, so the mapper is always the one
     * getMapperWithCurrentContext() picks without a flag.
     */
    public int insert(TestRunResult testRunResult) {
        return getMapperWithCurrentContext().insert(testRunResult);
    }

    /**
     * Passes isBatchContext(), so callers without an explicit flag follow the base class's current
     * context.
     */
    public int update(TestRunResult testRunResult) {
        return update(testRunResult, isBatchContext());
    }

    public int update(TestRunResult testRunResult, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testRunResult);
    }

    /**
     * The mapper is bound when the method reference is created, so every deleteByIds call the
     * helper makes uses the mapper chosen by batchMode.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
