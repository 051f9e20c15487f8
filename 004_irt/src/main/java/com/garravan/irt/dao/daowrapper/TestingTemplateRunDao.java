/*
 * Data-access wrapper for testing template runs that forwards each call to a
 * TestingTemplateRunMapper resolved by the batchMode flag. The overloads that omit the flag take
 * it from isBatchContext(). Methods taking id lists pass them through base-class helpers that
 * split the list and merge the per-part results, so callers receive one combined list or count.
 * searchByCriteria chooses which of its two id lists to split according to how many template ids
 * it holds.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStringAndResultStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateRunDao extends AbstractDao<TestingTemplateRunMapper> {

    /**
     * The qualifier selects the batch mapper bean for the second argument; both mappers and the
     * session factory are handed to the base class.
     */
    public TestingTemplateRunDao(TestingTemplateRunMapper mapper,
                                 @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchMapper,
                                 SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Only the template ids are split, while organizationId is repeated in every partial query.
     * Run ids are appended in the order the sublists are processed, and a null list gives a total
     * of 0.
     */
    public List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(List<String> testingTemplateIds, String organizationId, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(testingTemplateIds);
        List<String> response = new ArrayList<>();
        performPartialOperation(
            numberOfElementsInAllLists,
            testingTemplateIds,
            (sublist) -> response.addAll(
                getMapperWithCurrentContext(batchMode).selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(
                    sublist,
                    organizationId
                )
            )
        );
        return response;

    }

    /**
     * This and the next two lookups each hand the ids and a mapper method reference to the same
     * base helper; the mapper is resolved with batchMode before the helper is called.
     */
    public List<PairOfStringAndInteger> selectCountOfRunsForTestingTemplateByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectCountOfRunsForTestingTemplateByTestingTemplateIds
        );
    }

    public List<PairOfStringAndResultStatus> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectLastResultsByTestingTemplateIds
        );
    }

    public List<PairOfStrings> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectLastRunResultIdsByTestingTemplateIds
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * The mapper's return value is discarded here, unlike in deleteByIds.
     */
    public void update(TestingTemplateRun testSuiteRun, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(testSuiteRun);
    }

    /**
     * The list to split is chosen by size. With more than 2000 template ids, those are split and
     * the run id list goes unchanged into every partial query. Otherwise the run ids are split and
     * the template ids, at most 2000, stay whole. Example: 2500 template ids and 10 run ids give a
     * total of 2510 and take the first branch; 300 template ids and 5000 run ids take the second.
     * One copied criteria object is reused, and each sublist overwrites one field.
     */
    @SuppressWarnings("DuplicatedCode")
    public List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria searchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);
        List<TestingTemplateRun> response = new ArrayList<>();
        TestingTemplateRunSearchCriteria partialTestingTemplateRunSearchCriteria = TestingTemplateRunSearchCriteria.copyTestingTemplateRunSearchCriteria(
            searchCriteria);
        // Exactly 2000 template ids take the else branch.
        if (CollectionUtils.size(searchCriteria.getTestingTemplateIds()) > 2000) {
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getTestingTemplateIds(),
                (sublist) -> {
                    partialTestingTemplateRunSearchCriteria.setTestingTemplateIds(sublist);
                    response.addAll(
                        getMapperWithCurrentContext(batchMode).searchByCriteria(
                            partialTestingTemplateRunSearchCriteria
                        )
                    );
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getTestingTemplateRunIds(),
                (sublist) -> {
                    partialTestingTemplateRunSearchCriteria.setTestingTemplateRunIds(sublist);
                    response.addAll(
                        getMapperWithCurrentContext(batchMode).searchByCriteria(
                            partialTestingTemplateRunSearchCriteria
                        )
                    );
                }
            );
        }
        return response;
    }

    public TestingTemplateRun selectLastTestingTemplateRun(String testingTemplateId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectLastTestingTemplateRun(testingTemplateId, organizationId);
    }

    /**
     * The batch flag comes from the current context; the four-argument overload lets callers set
     * it explicitly.
     */
    public int getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(String testingTemplateId, Date startDate, Date endDate) {
        return getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(testingTemplateId, startDate, endDate, isBatchContext());
    }

    public int getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(String testingTemplateId, Date startDate, Date endDate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(testingTemplateId, startDate, endDate);
    }

    /**
     * CollectionUtils.size counts null as 0, so the sum is the number of ids across both lists;
     * for example, null template ids and 7 run ids give 7.
     */
    private int getNumberOfElementsInAllLists(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateRunSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateRunSearchCriteria.getTestingTemplateRunIds());
        return numberOfElementsInAllLists;
    }

}
