/*
 * Data-access wrapper for testing templates that forwards each call to a TestingTemplateMapper
 * obtained from the base class, either directly or through helpers that split id lists and merge
 * what each part returns. Overloads without a batchMode flag either read it from isBatchContext()
 * or use the no-argument mapper lookup. selectByFilter runs the filtered query and then fills each
 * returned template with its ticket (through TicketDao) and its linked test case ids (through
 * TestCaseDao). It adds the total count only when asked.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateDao extends AbstractDao<TestingTemplateMapper> {

    private final TicketDao ticketDao;

    private final TestCaseDao testCaseDao;

    /**
     * Two mappers of the same type are injected, and the qualifier picks the batch bean for the
     * second; both go to the base class with the session factory.
     */
    public TestingTemplateDao(TestingTemplateMapper mapper,
                              @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchMapper,
                              TicketDao ticketDao,
                              TestCaseDao testCaseDao, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
        this.ticketDao = ticketDao;
        this.testCaseDao = testCaseDao;
    }

    public TestingTemplate getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    /**
     * Delegates with the batch flag read from the current context, so callers need not pass it.
     */
    public TestingTemplate getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TestingTemplate getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria searchCriteria) {
        return getMapperWithCurrentContext().searchByCriteria(searchCriteria);
    }

    /**
     * The id list and a mapper method reference go to the base helper, which gathers the returned
     * lists into one; the mapper is resolved with batchMode before the helper runs.
     */
    public List<TestingTemplate> getByTestingTemplateRunIds(List<String> testingTemplateRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateRunIds, getMapperWithCurrentContext(batchMode)::getByTestingTemplateRunIds
        );
    }

    public int insert(TestingTemplate testingTemplate) {
        return getMapperWithCurrentContext().insert(testingTemplate);
    }

    public List<Counter> selectRecordingRequestsCountForTestingTemplates(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectRecordingRequestsCountForTestingTemplates
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * Unlike the one-argument overload, this version splits only testingTemplateIds. One copy of
     * the criteria is made and reused: each sublist given to the callback overwrites its ids, and
     * every partial query's rows are appended to the same response list. Other criteria fields are
     * sent unchanged with every partial query.
     */
    @SuppressWarnings("DuplicatedCode")
    public List<TestingTemplate> searchByCriteria(
        TestingTemplateSearchCriteria searchCriteria,
        boolean batchMode
    ) {
        // Only the template ids are counted, so the total is 0 when that list is null or empty.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);
        List<TestingTemplate> response = new ArrayList<>();
        TestingTemplateSearchCriteria partialTestingTemplateSearchCriteria = TestingTemplateSearchCriteria.copyTestingTemplateSearchCriteria(
            searchCriteria);
        performPartialOperation(
            numberOfElementsInAllLists,
            searchCriteria.getTestingTemplateIds(),
            (sublist) -> {
                partialTestingTemplateSearchCriteria.setTestingTemplateIds(sublist);
                response.addAll(
                    getMapperWithCurrentContext(batchMode).searchByCriteria(
                        partialTestingTemplateSearchCriteria
                    )
                );
            }
        );
        return response;
    }

    /**
     * The three filter calls change the filter in place before the query, so the later count query
     * sees the same validated, wrapped and sorted filter. An empty result returns count 0 even
     * when no count was requested. Otherwise the count stays null unless
     * initCountOfTestSuitesByFilter is true.
     */
    public GetTestSuitesByFilterResponse selectByFilter(TestSuiteFilter testSuiteFilter, boolean initCountOfTestSuitesByFilter, boolean batchMode) {
        testSuiteFilter.validateSortEntitiesColumnNames();
        testSuiteFilter.wrapParams();
        testSuiteFilter.addDefaultSortsIfNecessary();
        List<TestingTemplate> testSuites = getMapperWithCurrentContext(batchMode).selectByFilter(testSuiteFilter);
        if (CollectionUtils.isEmpty(testSuites)) {
            return new GetTestSuitesByFilterResponse(0, new ArrayList<>());
        }
        // Only the ids of the templates just returned are used, so the ticket and test case
        // lookups cover exactly this result.
        List<String> testingTemplateIds = Utils.getValuesList(testSuites, AbstractEntity::getId);
        enrichTicketInfo(testSuites, testingTemplateIds, testSuiteFilter.getOrganizationId());
        enrichTestCaseIds(testSuites, testingTemplateIds, batchMode);
        Integer countOfTestSuitesByFilter = null;
        if (initCountOfTestSuitesByFilter) {
            countOfTestSuitesByFilter = getCountOfTestSuitesByFilter(testSuiteFilter, batchMode);
        }
        return new GetTestSuitesByFilterResponse(countOfTestSuitesByFilter, testSuites);
    }

    public Integer getCountOfTestSuitesByFilter(TestSuiteFilter testSuiteFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestSuitesByFilter(testSuiteFilter);
    }

    public int insert(TestingTemplate testingTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testingTemplate);
    }

    public int update(TestingTemplate testingTemplate) {
        return getMapperWithCurrentContext().update(testingTemplate);
    }

    private int getNumberOfElementsInAllLists(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateSearchCriteria.getTestingTemplateIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Tickets are searched within the organization with batchMode fixed to false and keyed by
     * their testing template id. A template with no matching ticket is left untouched, so any
     * ticket it already holds stays.
     */
    private void enrichTicketInfo(List<TestingTemplate> testingTemplates, List<String> testingTemplateIds, String organizationId) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        Map<String, Ticket> testingTemplateIdToTicketMap = Utils.buildIdToObjectMap(tickets, Ticket::getTestingTemplateId);
        for (TestingTemplate testingTemplate : testingTemplates) {
            Ticket ticket = testingTemplateIdToTicketMap.get(testingTemplate.getId());
            if (ticket != null) {
                testingTemplate.setTicket(ticket);
            }
        }
    }

    /**
     * Links are grouped into a map from template id to a list of test case ids. Every template
     * gets a list, and one with no links gets a new empty ArrayList rather than null. Example:
     * links (T1,C1) and (T1,C2) give T1 [C1,C2] and T2 [].
     */
    private void enrichTestCaseIds(List<TestingTemplate> testingTemplates, List<String> testingTemplateIds, boolean batchMode) {
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);
        Map<String, List<String>> testingTemplateIdToArrayOfTestCaseIdsMap = Utils.buildMultiValueMapFromList(
                testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId, TestingTemplateToTestCaseLink::getTestCaseId
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setTestCaseIds(
                MapUtils.getObject(testingTemplateIdToArrayOfTestCaseIdsMap, testingTemplate.getId(), new ArrayList<>())
        ));
    }

}
