/*
 * Wraps the MyBatis TestCaseMapper so services can read and write test cases and their links to
 * testing templates and test objects. Most public methods take a batchContext flag, pass it to
 * getMapperWithCurrentContext and forward their arguments to the mapper method of the same name.
 * Overloads without the flag pass isBatchContext() or call the no-argument getter instead. Methods
 * taking ID lists route them through performPartialOperation or the applyMethodWith… helpers, and
 * their lambdas gather each call's result into a local list or MutableInt. Criteria and filter
 * searches total the IDs across their lists and, at large sizes, split one chosen list while every
 * other field stays fixed.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; the constructor receives two TestCaseMapper beans, the second
 * picked by the batchTestCaseMapper qualifier.
 */
@Component
@DaoComponent
public class TestCaseDao extends AbstractDao<TestCaseMapper> {

    public TestCaseDao(TestCaseMapper testCaseMapper,
                       @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
                       SqlSessionFactory sqlSessionFactory) {
        // Both mappers and the session factory go to AbstractDao, whose
        // getMapperWithCurrentContext methods every public method in this class calls to reach the
        // database.
        super(testCaseMapper, batchTestCaseMapper, sqlSessionFactory);
    }

    public TestCase getById(String id) {
        // Takes the context from isBatchContext() rather than from the caller; the flagless
        // insert, update, searchByCriteria and link-select overloads delegate the same way.
        return getById(id, isBatchContext());
    }

    public TestCase getById(String id, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).getById(id);
    }

    public int deleteByIds(List<String> testCaseIds, boolean batchContext) {
        // The method reference binds the mapper when this line runs, so the context is resolved
        // once before the AbstractDao helper receives the whole ID list and produces the int
        // result.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, (getMapperWithCurrentContext(batchContext))::deleteByIds);
    }

    public int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchContext) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testingTemplateIds, (getMapperWithCurrentContext(batchContext))::deleteTestingTemplateToTestCaseLinksByTestingTemplateIds);
    }

    public List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId, boolean batchContext) {
        // CollectionUtils.size treats a null list as 0, so a null agentObjectIds gives a total of
        // 0 here rather than an exception.
        int numberOfElementsInAllLists = CollectionUtils.size(agentObjectIds);
        List<String> testCaseIds = new ArrayList<>();

        // Each partitionOfList handed to the lambda is queried with the same organizationId and
        // its IDs are appended to testCaseIds; IDs returned by more than one partition are kept
        // twice, since this is a List.
        performPartialOperation(numberOfElementsInAllLists, agentObjectIds, partitionOfList ->
                testCaseIds.addAll((getMapperWithCurrentContext(batchContext)).selectTestCaseIdsByAgentObjectIdsAndOrganizationId(partitionOfList, organizationId))
        );
        return testCaseIds;
    }

    public List<String> selectTestingTemplateIdsByTestCaseId(String testCaseId) {
        // Uses the no-argument mapper getter, so the context comes from AbstractDao and cannot be
        // chosen by the caller.
        return (getMapperWithCurrentContext()).selectTestingTemplateIdsByTestCaseId(testCaseId);
    }

    public Set<String> selectTestObjectIdsByTestCaseIdAndOrganizationId(String testCaseId, String organizationId) {
        // List.of throws NullPointerException for a null testCaseId; only each link's test
        // integration object ID is kept, and collecting to a Set drops repeats.
        return selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List.of(testCaseId), organizationId).stream()
                .map(TestObjectToTestCaseLink::getTestIntegrationObjectId)
                .collect(Collectors.toSet());
    }

    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId) {
        return selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId, isBatchContext());
    }

    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId, boolean batchContext) {
        // The total is the size of the only list being split; a null testCaseIds counts as 0.
        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = new ArrayList<>();

        // Links from all partitions are concatenated in call order into the one result list.
        performPartialOperation(numberOfElementsInAllLists, testCaseIds, partitionOfList ->
                testObjectToTestCaseLinks.addAll((getMapperWithCurrentContext(batchContext)).selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(partitionOfList, organizationId))
        );
        return testObjectToTestCaseLinks;
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId, boolean batchContext) {
        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = new ArrayList<>();

        // Same partition-and-append pattern as the test object links, but against the testing
        // template link table.
        performPartialOperation(numberOfElementsInAllLists, testCaseIds, partitionOfList ->
                testingTemplateToTestCaseLinks.addAll((getMapperWithCurrentContext(batchContext)).selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(partitionOfList, organizationId))
        );
        return testingTemplateToTestCaseLinks;
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchContext) {
        // Unlike the partitioned selects above, the AbstractDao helper builds the list result from
        // the mapper method reference.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testingTemplateIds, (getMapperWithCurrentContext(batchContext))::selectTestingTemplateToTestCaseLinksByTestingTemplateIds);
    }

    public List<TestCase> selectByTestObjectIdAndOrganizationId(String testObjectId, String organizationId, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).selectByTestObjectIdAndOrganizationId(testObjectId, organizationId);
    }

    public int insert(TestCase testCase) {
        return insert(testCase, isBatchContext());
    }

    public int insert(TestCase testCase, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).insert(testCase);
    }

    public int update(TestCase testCase) {
        return update(testCase, isBatchContext());
    }

    public int update(TestCase testCase, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).update(testCase);
    }

    public List<PairOfStringAndInteger> selectCountOfTestCasesByTestingTemplateIds(List<String> testingTemplateIds, boolean batchContext) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testingTemplateIds, (getMapperWithCurrentContext(batchContext))::selectCountOfTestCasesByTestingTemplateIds);
    }

    public int addLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        // The single-link add and delete methods take no flag and always use the default mapper
        // context.
        return (getMapperWithCurrentContext()).addLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    public int addLinkToTestObject(String testCaseId, String integrationObjectId) {
        return (getMapperWithCurrentContext()).addLinkToTestObject(testCaseId, integrationObjectId);
    }

    public int deleteLinkToTestObject(String testCaseId, String integrationObjectId) {
        return (getMapperWithCurrentContext()).deleteLinkToTestObject(testCaseId, integrationObjectId);
    }

    public int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return (getMapperWithCurrentContext()).deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    public int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds, boolean batchContext) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, (getMapperWithCurrentContext(batchContext))::deleteLinkToTestObjectByTestCaseIds);
    }

    public int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds, boolean batchContext) {
        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);
        // A MutableInt is needed because the lambda cannot assign to a local int; partitions
        // deleting 5 and then 3 rows return 8.
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);

        // testObjectId is the same in every call; only the test case IDs are split.
        performPartialOperation(numberOfElementsInAllLists, testCaseIds, partitionOfList ->
                countOfDeletedRowsWrapper.add((getMapperWithCurrentContext(batchContext)).deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(testObjectId, partitionOfList))
        );
        return countOfDeletedRowsWrapper.getValue();
    }

    public int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds, boolean batchContext) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, (getMapperWithCurrentContext(batchContext))::deleteLinkToTestingTemplateByTestCaseIds);
    }


    public List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria) {
        return searchByCriteria(testCaseSearchCriteria, isBatchContext());
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria, boolean batchContext) {
        // The total counts agent object IDs plus test case IDs and is handed to
        // performPartialOperation with whichever list is split.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testCaseSearchCriteria);

        List<TestCase> testCases = new ArrayList<>();
        // The setters below act on this copy, not on testCaseSearchCriteria, and each partition's
        // setter call replaces the list set for the previous one.
        TestCaseSearchCriteria partialTestCaseSearchCriteria = TestCaseSearchCriteria.copyTestCaseSearchCriteria(testCaseSearchCriteria);

        // There is no single-call shortcut here: both branches go through performPartialOperation.
        // With 4,500 agent IDs and 10 test case IDs the total is 4,510 and the agent IDs are
        // split, while the 10 test case IDs go into every query; with 1,500 agent IDs the test
        // case list is split instead.
        if (CollectionUtils.size(testCaseSearchCriteria.getAgentObjectIds()) > 2_000) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testCaseSearchCriteria.getAgentObjectIds(),
                partitionOfList -> {
                    // The copy is shared across partitions, so the query must run within this same
                    // lambda call, before the next partition overwrites the list.
                    partialTestCaseSearchCriteria.setAgentObjectIds(partitionOfList);
                    testCases.addAll((getMapperWithCurrentContext(batchContext)).searchByCriteria(partialTestCaseSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                testCaseSearchCriteria.getTestCaseIds(),
                partitionOfList -> {
                    // Only the test case IDs change between calls; the agent ID list, at most
                    // 2,000 entries in this branch, is left as copied.
                    partialTestCaseSearchCriteria.setTestCaseIds(partitionOfList);
                    testCases.addAll((getMapperWithCurrentContext(batchContext)).searchByCriteria(partialTestCaseSearchCriteria));
                }
            );
        }
        return testCases;
    }

    public List<TestCase> selectByFilter(TestCaseFilter testCaseFilter, boolean batchContext) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testCaseFilter);

        // With 2,000 or fewer IDs across all three lists, the caller's own filter goes to the
        // mapper in one unpartitioned call.
        if (numberOfElementsInAllLists <= 2_000) {
            return (getMapperWithCurrentContext(batchContext)).selectByFilter(testCaseFilter);
        } else {

            List<TestCase> testCases = new ArrayList<>();
            // Above 2,000 the copy is used, so the setters below do not change the caller's filter
            // object.
            TestCaseFilter partialTestCaseFilter = TestCaseFilter.copyTestCaseFilter(testCaseFilter);

            // The list to split is chosen in a fixed order: agent object IDs, then test object
            // IDs, each only if it alone exceeds 2,000, and otherwise test suite IDs. For example,
            // 2,500 agent IDs plus 300 test object IDs total 2,800 and take this branch, with the
            // 300 test object IDs repeated in every query.
            if (CollectionUtils.size(testCaseFilter.getAgentObjectIds()) > 2_000) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getAgentObjectIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setAgentObjectIds(partitionOfList);
                        testCases.addAll((getMapperWithCurrentContext(batchContext)).selectByFilter(partialTestCaseFilter));
                    }
                );
            } else if (CollectionUtils.size(testCaseFilter.getTestObjectIds()) > 2_000) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getTestObjectIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setTestObjectIds(partitionOfList);
                        testCases.addAll((getMapperWithCurrentContext(batchContext)).selectByFilter(partialTestCaseFilter));
                    }
                );
            } else {
                // Also reached when the total exceeds 2,000 but no single list does, as with 1,200
                // agent IDs and 1,000 test object IDs; the test suite list is then the one split.
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getTestSuiteIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setTestSuiteIds(partitionOfList);
                        testCases.addAll((getMapperWithCurrentContext(batchContext)).selectByFilter(partialTestCaseFilter));
                    }
                );
            }
            // Rows from all partitions are concatenated in call order without removing duplicates.
            return testCases;
        }
    }

    public Integer getCountOfTestCasesByFilter(TestCaseFilter testCaseFilter, boolean batchContext) {
        // Uses the same threshold and branch order as selectByFilter, so a given filter is split
        // the same way for the count as for the rows.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testCaseFilter);

        if (numberOfElementsInAllLists <= 2_000) {
            return (getMapperWithCurrentContext(batchContext)).getCountOfTestCasesByFilter(testCaseFilter);
        } else {
            // MutableInt holds the running sum because the lambdas cannot reassign a local;
            // partition counts of 40 and 25 return 65.
            MutableInt intWrapper = new MutableInt(0);
            TestCaseFilter partialTestCaseFilter = TestCaseFilter.copyTestCaseFilter(testCaseFilter);

            if (CollectionUtils.size(testCaseFilter.getAgentObjectIds()) > 2_000) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getAgentObjectIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setAgentObjectIds(partitionOfList);
                        Integer currentResult = (getMapperWithCurrentContext(batchContext)).getCountOfTestCasesByFilter(partialTestCaseFilter);
                        // MutableInt.add takes a Number and reads its int value, so each
                        // per-partition Integer is unboxed here.
                        intWrapper.add(currentResult);
                    }
                );
            } else if (CollectionUtils.size(testCaseFilter.getTestObjectIds()) > 2_000) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getTestObjectIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setTestObjectIds(partitionOfList);
                        Integer currentResult = (getMapperWithCurrentContext(batchContext)).getCountOfTestCasesByFilter(partialTestCaseFilter);
                        intWrapper.add(currentResult);
                    }
                );
            } else {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    partialTestCaseFilter.getTestSuiteIds(),
                    partitionOfList -> {
                        partialTestCaseFilter.setTestSuiteIds(partitionOfList);
                        Integer currentResult = (getMapperWithCurrentContext(batchContext)).getCountOfTestCasesByFilter(partialTestCaseFilter);
                        intWrapper.add(currentResult);
                    }
                );
            }
            // The summed int is boxed back to Integer on return, while the single-call path
            // returns the mapper's Integer as is.
            return intWrapper.getValue();
        }
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId) {
        // The flagless overloads here and below use the default context from
        // getMapperWithCurrentContext().
        return (getMapperWithCurrentContext()).selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    public List<String> selectTestCaseIdsByTestingTemplateIdAndOrganizationId(String testingTemplateId, String organizationId) {
        return (getMapperWithCurrentContext()).selectTestCaseIdsByTestingTemplateIdAndOrganizationId(testingTemplateId, organizationId);
    }

    public TestCase getByIdAndOrganizationId(String id, String organizationId) {
        return (getMapperWithCurrentContext()).getByIdAndOrganizationId(id, organizationId);
    }

    public TestCase getByIdAndOrganizationId(String id, String organizationId, boolean batchContext) {
        return (getMapperWithCurrentContext(batchContext)).getByIdAndOrganizationId(id, organizationId);
    }

    private int getNumberOfElementsInAllLists(TestCaseSearchCriteria testCaseSearchCriteria) {
        // CollectionUtils.size counts a null list as 0, so criteria with both lists null total 0.
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testCaseSearchCriteria.getAgentObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseSearchCriteria.getTestCaseIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Sums all three ID lists of the filter; callers compare this total with 2,000 and pass it to
     * performPartialOperation.
     */
    private int getNumberOfElementsInAllLists(TestCaseFilter testCaseFilter) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getAgentObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getTestObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getTestSuiteIds());
        return numberOfElementsInAllLists;
    }
}
