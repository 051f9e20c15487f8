/*
 * MyBatis mapper for TestCase records and their two link tables: links to testing templates and
 * links to test objects. Reads come by id, by criteria, by filter with a matching count, or as id
 * lists and link projections for given ids. Links are added and removed per pair, or in bulk by
 * test case ids or testing template ids. It is registered as testCaseMapper and
 * batchTestCaseMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestCaseMapper {

    /**
     * Takes no organization id, unlike getByIdAndOrganizationId below.
     */
    TestCase getById(String id);

    TestCase getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria);

    List<TestCase> selectByFilter(TestCaseFilter testCaseFilter);

    /**
     * Boxed Integer: a null result reaches the caller, whereas a primitive int return would make
     * MyBatis throw a BindingException.
     */
    Integer getCountOfTestCasesByFilter(TestCaseFilter testCaseFilter);

    List<TestCase> selectByTestObjectIdAndOrganizationId(@Param("testObjectId") String testObjectId, @Param("organizationId") String organizationId);

    /**
     * Each row becomes one PairOfStringAndInteger, filled by column-to-property mapping with
     * underscore-to-camel-case.
     */
    List<PairOfStringAndInteger> selectCountOfTestCasesByTestingTemplateIds(List<String> testingTemplateIds);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(@Param("agentObjectIds") List<String> agentObjectIds, @Param("organizationId") String organizationId);

    List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId);

    List<String> selectTestCaseIdsByTestingTemplateIdAndOrganizationId(@Param("testingTemplateId") String testingTemplateId, @Param("organizationId") String organizationId);

    List<String> selectTestingTemplateIdsByTestCaseId(String testCaseId);

    /**
     * Returns link rows, not test cases, for the given test case ids within one organization.
     */
    List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(@Param("testCaseIds") List<String> testCaseIds, @Param("organizationId") String organizationId);

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(@Param("testCaseIds") List<String> testCaseIds, @Param("organizationId") String organizationId);

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds);

    int insert(TestCase testCase);

    int update(TestCase testCase);

    int deleteByIds(List<String> ids);

    int addLinkToTestingTemplate(@Param("testCaseId") String testCaseId, @Param("testingTemplateId") String testingTemplateId);

    /**
     * The test object id is bound under the name integrationObjectId, which the mapped statement
     * has to use.
     */
    int addLinkToTestObject(@Param("testCaseId") String testCaseId, @Param("integrationObjectId") String integrationObjectId);

    int deleteLinkToTestObject(@Param("testCaseId") String testCaseId, @Param("integrationObjectId") String integrationObjectId);

    int deleteLinkToTestingTemplate(@Param("testCaseId") String testCaseId, @Param("testingTemplateId") String testingTemplateId);

    int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds);

    /**
     * Removes links between one test object and several test cases in one statement.
     */
    int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(@Param("testObjectId") String testObjectId, @Param("testCaseIds") List<String> testCaseIds);

    int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds);

    int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds);
}
