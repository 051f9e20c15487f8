/*
 * Creates a stored run record for a test suite and then runs the suite's selected test cases, all
 * inside one new transaction. runTestingTemplate first checks the license end date. It then builds
 * an UNFINISHED TestingTemplateRun and picks its report type from an organization property. If the
 * template has a mapping configuration, it stores that configuration as a separate entry and
 * records the entry's id on the run. It then inserts the run, attaches it to the running context
 * and writes a creation audit entry, and only after that hands the context to TestCaseRunner.
 * defineResultNotificationDelay gives the run the largest delay found among the integration
 * objects of the selected test cases.
 */
package com.garravan.irt.testing.testsuite.run;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TestingTemplateRunner {

    private final TestingTemplateRunMapper batchTestingTemplateRunMapper;

    private final ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper;

    private final PropertyMapper batchPropertyMapper;

    private final TestCaseRunner testCaseRunner;

    private final LicenseService licenseService;

    private final AuditService auditService;

    public TestingTemplateRunner(
        @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchTestingTemplateRunMapper,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        TestCaseRunner testCaseRunner,
        LicenseService licenseService,
        AuditService auditService
    ) {
        this.batchTestingTemplateRunMapper = batchTestingTemplateRunMapper;
        this.batchExternalConfigurationStoreEntryMapper = batchExternalConfigurationStoreEntryMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.testCaseRunner = testCaseRunner;
        this.licenseService = licenseService;
        this.auditService = auditService;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and starts a new one, so the rows written here
     * are committed independently of the caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Pair<String, List<String>> runTestingTemplate(TestCaseRunningContext testCaseRunningContext, String userName, ScenarioMapping scenarioMapping, String organizationId) {
        log.debug("#runTestingTemplate(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, ScenarioMapping scenarioMapping, String organizationId: ..., {}, ..., {}: ", userName, organizationId);
        // This check runs before anything is built or written, so if it throws, no run, store
        // entry or audit row is created.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        // The property may be missing for the organization; the null check below treats that case
        // as the Excel report.
        Property useBundledCsvReportGenerationStrategy = batchPropertyMapper.getByOrganizationIdAndName(organizationId, "useBundledCsvReportGenerationStrategy");

        TestingTemplateRun testingTemplateRun = new TestingTemplateRun();
        testingTemplateRun.setOrganizationId(organizationId);
        testingTemplateRun.setTestingTemplateId(testCaseRunningContext.getLinkedTestingTemplate().getId());
        // The run starts as UNFINISHED, and this method does not change the status afterwards.
        testingTemplateRun.setResultStatus(TestRunStatus.UNFINISHED);
        testingTemplateRun.setRunBy(userName);
        testingTemplateRun.setRunDate(new Date());
        // This counts the selected test case ids, not the test run ids returned by the runner, so
        // the two counts can differ.
        testingTemplateRun.setTestCaseCount(testCaseRunningContext.getTestCaseIdsWhichShouldBeRun().size());
        testingTemplateRun.setResultNotificationDelay(defineResultNotificationDelay(testCaseRunningContext));
        testingTemplateRun.setTestingTemplate(testCaseRunningContext.getLinkedTestingTemplate());

        // Only the exact string "true" selects the bundled CSV report; a missing property, or a
        // value such as "TRUE" or "yes", falls back to the Excel report.
        if (useBundledCsvReportGenerationStrategy != null && useBundledCsvReportGenerationStrategy.getValue().equals("true")) {
            testingTemplateRun.setReportType(TestingReportType.BUNDLED_CSV_REPORT);
        } else {
            testingTemplateRun.setReportType(TestingReportType.EXCEL_REPORT);
        }

        try {
            MappingConfiguration testingTemplateMappingConfiguration = testCaseRunningContext.getLinkedTestingTemplate().getTestingTemplateMappingConfiguration();
            if (testingTemplateMappingConfiguration != null) {
                ExternalConfigurationStoreEntry mappingExternalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
                mappingExternalConfigurationStoreEntry.setOrganizationId(organizationId);
                mappingExternalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.TESTING_TEMPLATE_RUN_MAPPING_CONFIG);
                // The payload stores the serialized configuration as UTF-8 bytes.
                mappingExternalConfigurationStoreEntry.setPayload(
                    MappingConfiguration.serializeMappingConfiguration(testingTemplateMappingConfiguration).getBytes("UTF-8")
                );
                // The size is a byte count, not a character count: a serialized "é" adds two
                // bytes.
                mappingExternalConfigurationStoreEntry.setPayloadSize(
                    mappingExternalConfigurationStoreEntry.getPayload().length
                );
                // The entry is inserted before the run so that its id, read on the next statement,
                // can go into the run row as the mapping configuration id.
                batchExternalConfigurationStoreEntryMapper.insert(mappingExternalConfigurationStoreEntry);
                testingTemplateRun.setMappingConfigurationId(
                    mappingExternalConfigurationStoreEntry.getId()
                );
            }
        } catch (UnsupportedEncodingException ex) {
            // If encoding fails, the run is still inserted, but without a mapping configuration
            // id.
            log.warn("Cannot create mappingExternalConfigurationStoreEntry: ", ex);
        }

        // The insert comes after all fields are set, including the optional mapping configuration
        // id, so a single insert stores the complete row.
        batchTestingTemplateRunMapper.insert(testingTemplateRun);

        // The run is placed on the context before runTestCases, so the test case runner receives
        // this run through the same context object.
        testCaseRunningContext.setLinkedTestingTemplateRun(testingTemplateRun);

        AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
            userName,
            EventName.CREATED,
            "Test Suite Run was created",
            organizationId
        );
        // The audit entry links to both the new run and its template.
        AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateRunAuditEntry, testCaseRunningContext.getLinkedTestingTemplate());
        // The audit entry is saved in batch mode and in the same transaction as the run insert
        // above.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateRunAuditEntry));

        List<String> testRunIds = testCaseRunner.runTestCases(
            testCaseRunningContext,
            userName,
            scenarioMapping
        );

        log.debug("Test cases from test suite {} were run. Test run ids: {}.", testCaseRunningContext.getLinkedTestingTemplate().getTitle(), StringUtils.join(testRunIds, ", "));

        // The run id is read after the insert and returned together with the test run ids that the
        // runner produced.
        return new ImmutablePair<>(testingTemplateRun.getId(), testRunIds);
    }

    /**
     * Each missing map entry, empty id list, unknown object or absent test configuration is
     * skipped, and the result starts at 0, so it is never negative. Example: test case A maps to X
     * (delay 30) and Y (no test configuration), and test case B has no entry; the result is 30.
     */
    private int defineResultNotificationDelay(TestCaseRunningContext testCaseRunningContext) {
        int resultNotificationDelay = 0;
        for (String testCaseIdWhichShouldBeRun : testCaseRunningContext.getTestCaseIdsWhichShouldBeRun()) {
            List<String> integrationObjectIds = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseIdWhichShouldBeRun);
            if (CollectionUtils.isEmpty(integrationObjectIds)) {
                continue;
            }
            for (String integrationObjectId : integrationObjectIds) {
                IntegrationObject integrationObject = testCaseRunningContext.getIntegrationObjectMap().get(integrationObjectId);
                if (integrationObject == null) {
                    continue;
                }
                IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
                if (testConfiguration == null) {
                    continue;
                }
                if (testConfiguration.getResultNotificationDelay() > resultNotificationDelay) {
                    resultNotificationDelay = testConfiguration.getResultNotificationDelay();
                }
            }
        }
        return resultNotificationDelay;
    }

}
