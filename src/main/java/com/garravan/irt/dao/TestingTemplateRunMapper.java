/*
 * MyBatis mapper for TestingTemplateRun records. It finds runs by id or criteria, maps template
 * ids to their run ids, run counts, last results and last result ids, returns the last run of one
 * template, and counts runs in a date range. It is registered as testingTemplateRunMapper and
 * batchTestingTemplateRunMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStringAndResultStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestingTemplateRunMapper {

    TestingTemplateRun getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria);

    List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(@Param("testingTemplateIds") List<String> testingTemplateIds, @Param("organizationId") String organizationId);

    List<PairOfStringAndInteger> selectCountOfRunsForTestingTemplateByTestingTemplateIds(List<String> testingTemplateIds);

    List<PairOfStringAndResultStatus> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds);

    /**
     * Each PairOfStrings pairs two string columns from one row.
     */
    List<PairOfStrings> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds);

    /**
     * A single result: null when no run exists, TooManyResultsException when the statement yields
     * several rows.
     */
    TestingTemplateRun selectLastTestingTemplateRun(@Param("testingTemplateId") String testingTemplateId, @Param("organizationId") String organizationId);

    /**
     * startDate and endDate are java.util.Date values bound through MyBatis' date handling; the
     * int return throws on a null count.
     */
    int getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(@Param("testingTemplateId") String testingTemplateId, @Param("startDate") Date startDate, @Param("endDate") Date endDate);

    int insert(TestingTemplateRun testingTemplateRun);

    /**
     * Declared void, unlike the other writes here, so no affected-row count comes back.
     */
    void update(TestingTemplateRun testingTemplateRun);

    int deleteByIds(List<String> ids);
}
