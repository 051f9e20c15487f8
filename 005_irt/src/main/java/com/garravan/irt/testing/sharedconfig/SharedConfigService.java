/*
 * Manages shared comparison configurations: one ComparisonSettingsData record holds the comparison
 * options and is linked through ComparisonSettings rows to combinations of message, partner, test
 * case and integration object. Create and update first validate the request and copy its options
 * into the record. They then expand its four lists into every combination, reject any combination
 * whose key already exists in the organization, and write the record and its links. Read paths
 * load links, fetch the referenced test cases and integration objects in bulk, and regroup the
 * links per record. The report path writes two semicolon-separated tables into one in-memory zip
 * archive.
 */
package com.garravan.irt.testing.sharedconfig;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettings.Key;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.ComparisonSettingsData.IntegrationObjectShortInfo;
import com.garravan.irt.common.model.ComparisonSettingsData.TestCaseShortInfo;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.integrationobject.TestConfigurationUtils;
import com.garravan.irt.testing.sharedconfig.dto.CreateSharedConfigRequest;
import com.garravan.irt.testing.sharedconfig.dto.UpdateSharedConfigRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.testing.integrationobject.TestConfigurationUtils.createCollectionItemIdentificationRules;
import static com.garravan.irt.testing.integrationobject.TestConfigurationUtils.validateRunStepsSelectionStrategy;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.join;

/**
 * Spring service whose constructor is generated by Lombok from the four final fields, so each
 * collaborator is supplied once at construction and never reassigned.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedConfigService {

    private final TestCaseDao testCaseDao;
    private final AgentDao agentDao;
    /**
     * Serves both tables this class writes: the data records through insertComparisonSettingsData
     * and updateComparisonSettingsData, and their links through insert and deleteByIds.
     */
    private final ComparisonSettingsDao comparisonSettingsDao;
    /**
     * Every integration object search in this class is built from criteria created with the
     * caller's organization id.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Fetches the candidates for these five values through selectByUniqueKey and leaves the choice
     * among them to ComparisonSettings.getMostSuitableComparisonSettings; batchMode reaches the
     * DAO query only, not the selection step.
     */
    public ComparisonSettings getMostSuitableComparisonSettings(String message,
                                                                String partner,
                                                                String testCaseId,
                                                                String integrationObjectId,
                                                                boolean batchMode) {
        log.debug("#getMostSuitableComparisonSettings(String message, String partner, String testCaseId, String integrationObjectId, boolean batchMode): {}, {}, {}, {}, {}", message, partner, testCaseId, integrationObjectId, batchMode);
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.selectByUniqueKey(message, partner, testCaseId, integrationObjectId, batchMode);
        return ComparisonSettings.getMostSuitableComparisonSettings(comparisonSettingsList, message, partner, testCaseId, integrationObjectId);
    }

    /**
     * Returns one ComparisonSettingsData for each data record referenced by links that match the
     * criteria, each filled with its messages, partners, test cases and integration objects.
     */
    public List<ComparisonSettingsData> getComparisonSettingsDataListByAgent(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria) {
        log.debug("#getComparisonSettingsDataListByAgent(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria): {}", comparisonSettingsSearchCriteria);
        // batchMode is fixed at false for the link search here and for the test case and
        // integration object lookups inside getSharedComparisonConfigDtoList.
        boolean batchMode = false;
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        return getSharedComparisonConfigDtoList(comparisonSettingsList, comparisonSettingsSearchCriteria.getOrganizationId(), batchMode);
    }

    /**
     * Resolves criteria expected to point at exactly one data record. Zero grouped records raise a
     * not-found error and two or more raise a duplicate error. An IndexOutOfBoundsException
     * escaping the try block is rethrown as an ApplicationException that names the requested data
     * id.
     */
    public ComparisonSettingsData getComparisonSettingsDataById(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria) {
        log.debug("#getComparisonSettingsDataById(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria): {}", comparisonSettingsSearchCriteria);
        boolean batchMode = false;
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        try {
            List<ComparisonSettingsData> comparisonSettingsDataList = getSharedComparisonConfigDtoList(comparisonSettingsList, comparisonSettingsSearchCriteria.getOrganizationId(), batchMode);
            if (CollectionUtils.isEmpty(comparisonSettingsDataList)) {
                throw new ApplicationException(
                        String.format("Comparison settings data for %s wasn't found",
                                comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
            }
            // Reached only with a non-empty list, so this fires when links of two or more
            // different data records matched the criteria.
            if (comparisonSettingsDataList.size() != 1) {
                throw new ApplicationException(
                        String.format("More than one comparison settings data with id %s were found",
                                comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
            }
            return comparisonSettingsDataList.get(0);
        } catch (IndexOutOfBoundsException ex) {
            throw new ApplicationException(
                    String.format("Comparison Settings weren't found for comparison settings data with id %s",
                            comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
        }
    }

    /**
     * Validation and the duplicate-key check inside createComparisonSettingsList both finish
     * before the first insert, so a rejected request writes nothing.
     */
    @Transactional
    public void createSharedComparisonSettingsConfig(
            CreateSharedConfigRequest createSharedConfigRequest,
            String organizationId
    ) {
        log.debug("#createSharedComparisonSettingsConfig(CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest, String organizationId): {}, {}",
                createSharedConfigRequest, organizationId
        );
        boolean batchMode = true;
        validateRequest(createSharedConfigRequest, organizationId, batchMode);
        ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();
        comparisonSettingsData.setOrganizationId(organizationId);
        // Creation date and platform are set only on this path; fillComparisonSettingsData leaves
        // them alone, so an update keeps the values already stored on the record.
        comparisonSettingsData.setCreationDate(new Date());
        comparisonSettingsData.setPlatform(createSharedConfigRequest.getPlatform());
        fillComparisonSettingsData(createSharedConfigRequest, comparisonSettingsData);
        // Links are built before the record is inserted, each taking the id the record holds at
        // this point, and the first key that already exists in the organization throws.
        List<ComparisonSettings> comparisonSettingsList = createComparisonSettingsList(createSharedConfigRequest, comparisonSettingsData, organizationId, batchMode);
        // The record is written before its links, which refer to it through
        // comparisonSettingsDataId.
        comparisonSettingsDao.insertComparisonSettingsData(comparisonSettingsData, batchMode);
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsDao.insert(comparisonSettings, batchMode);
        }
    }

    /**
     * Replaces a configuration in place: the record keeps its id, its current links are deleted,
     * and a fresh set is generated from the request. The update request is passed wherever a
     * CreateSharedConfigRequest is expected, so it goes through the same validation and copying as
     * create.
     */
    @Transactional
    public void updateSharedComparisonSettingsConfig(UpdateSharedConfigRequest updateSharedComparisonConfigRequest,
                                                     String organizationId) {
        log.debug("#updateSharedComparisonSettingsConfig(UpdateSharedComparisonConfigRequest updateSharedComparisonConfigRequest, String organizationId): {}, {}", updateSharedComparisonConfigRequest, organizationId);
        boolean batchMode = true;
        validateRequest(updateSharedComparisonConfigRequest, organizationId, batchMode);
        // The organization id is passed along with the record id, and a null result stops the
        // update before any link is deleted.
        ComparisonSettingsData comparisonSettingsData = comparisonSettingsDao.selectComparisonSettingsDataById(updateSharedComparisonConfigRequest.getId(),
                organizationId,
                batchMode);
        if (comparisonSettingsData == null) {
            throw new ApplicationException(
                    String.format("Cannot find ComparisonSettingsData by id %s", updateSharedComparisonConfigRequest.getId())
            );
        }
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        comparisonSettingsSearchCriteria.setComparisonSettingsDataId(comparisonSettingsData.getId());
        // Collecting and deleting the record's current links happens before
        // createComparisonSettingsList reads the organization's existing keys, so the old links
        // are removed before the new ones are checked.
        List<ComparisonSettings> linkedComparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        comparisonSettingsDao.deleteByIds(Utils.getValuesList(linkedComparisonSettingsList, ComparisonSettings::getId),
                batchMode);
        fillComparisonSettingsData(updateSharedComparisonConfigRequest, comparisonSettingsData);
        List<ComparisonSettings> comparisonSettingsList = createComparisonSettingsList(updateSharedComparisonConfigRequest, comparisonSettingsData, organizationId, batchMode);
        comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsDao.insert(comparisonSettings, batchMode);
        }
    }

    /**
     * Deletes data records by id within one organization, using batchMode false unlike create and
     * update.
     */
    @Transactional
    public void deleteSharedComparisonSettingsConfig(List<String> ids, String organizationId) {
        log.debug("#deleteSharedComparisonSettingsConfig(List<String> ids, String organizationId): {}, {}", ids, organizationId);
        boolean batchMode = false;
        List<ComparisonSettingsData> comparisonSettingsDataList = comparisonSettingsDao.selectComparisonSettingsDataByIds(ids, organizationId, batchMode);
        // Replacing the incoming ids with the ids of the records actually found means unknown ids,
        // and ids that the organization-scoped lookup does not return, are dropped silently rather
        // than passed to deletion.
        ids = Utils.getValuesList(comparisonSettingsDataList, ComparisonSettingsData::getId);
        comparisonSettingsDao.deleteComparisonSettingsDataByIds(ids, batchMode);
    }

    /**
     * Builds a zip holding two CSV files. The first is a mapping with one row per link in the
     * organization. The second lists configurations, with one row per data record referenced by
     * those links. Test cases and integration objects are loaded once each by the ids the links
     * use; deleted integration objects are excluded, so rows pointing at them get an empty cell.
     */
    public byte[] buildComparisonSettingsReport(String organizationId) {
        log.debug("#buildComparisonSettingsReport(String organizationId): {}", organizationId);
        boolean batchMode = false;
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // Collecting through a set removes repeated test case ids before the query; integration
        // object ids are deduplicated the same way below.
        testCaseSearchCriteria.setTestCaseIds(new ArrayList<>(getValuesSet(comparisonSettingsList, ComparisonSettings::getTestCaseId)));
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> testCaseMap = buildIdToObjectMap(testCases, TestCase::getId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(getValuesSet(comparisonSettingsList, ComparisonSettings::getIntegrationObjectId)));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        Map<String, IntegrationObject> integrationObjectMap = buildIdToObjectMap(integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode), IntegrationObject::getId);
        // Records are taken from the links themselves and keyed by data id, so each record appears
        // once and a record with no links is absent from the second file.
        Map<String, ComparisonSettingsData> comparisonSettingsDataIdToComparisonSettingsData =
                buildMapFromList(
                        comparisonSettingsList,
                        ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getComparisonSettingsData
                );
        // FastDateFormat is thread-safe; this pattern produces file names ending in eight date
        // digits, a dash and six time digits.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        try {
            baos = new ByteArrayOutputStream();
            zipOut = new ZipOutputStream(baos);
            // Each entry name calls new Date() separately, so the two file stamps can differ when
            // the build crosses a second boundary.
            zipOut.putNextEntry(new ZipEntry(String.format("comparison-configuration-mapping-%s.csv", dateFormat.format(new Date()))));
            zipOut.write(buildComparisonSettingsReport(comparisonSettingsList, testCaseMap, integrationObjectMap));
            zipOut.closeEntry();
            zipOut.putNextEntry(new ZipEntry(String.format("comparison-configurations-%s.csv", dateFormat.format(new Date()))));
            zipOut.write(buildComparisonSettingsDataReport(
                    new ArrayList<>(comparisonSettingsDataIdToComparisonSettingsData.values()))
            );
            zipOut.closeEntry();
            // finish writes the remaining zip data, including the central directory, into baos;
            // without it toByteArray would return an archive that zip readers reject.
            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while building comparison settings report.\n", ex);
            throw new ApplicationException("Error occurred while building comparison settings report: " + ex.getMessage(), ex);
        } finally {
            // Runs on both success and failure; on success the bytes were already copied by
            // toByteArray, so closing does not change the returned array.
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Rejects a request before anything is written, checking in this order: missing platform,
     * empty title, all four target lists empty, targets on another platform or chains combined
     * with mock data, dynamic properties with a blank name or namespace, and finally the run steps
     * settings. Platform and chain findings are gathered into one message, so a single exception
     * lists every offending item.
     */
    private void validateRequest(CreateSharedConfigRequest createSharedConfigRequest,
                                 String organizationId,
                                 boolean batchMode) {
        if (createSharedConfigRequest.getPlatform() == null) {
            throw new ApplicationException("Platform should not be null");
        }
        if (StringUtils.isEmpty(createSharedConfigRequest.getTitle())) {
            throw new ApplicationException("Title should not be empty");
        }
        // CollectionUtils.isEmpty treats null and empty alike, so a request naming only one
        // partner and nothing else passes this check.
        if (CollectionUtils.isEmpty(createSharedConfigRequest.getMessages())
                && CollectionUtils.isEmpty(createSharedConfigRequest.getPartners())
                && CollectionUtils.isEmpty(createSharedConfigRequest.getTestCaseIds())
                && CollectionUtils.isEmpty(createSharedConfigRequest.getIntegrationObjectIds())
        ) {
            throw new ApplicationException("At least one of Messages, Partners, Test Cases or Integration objects should not be empty");
        }
        if (CollectionUtils.isNotEmpty(createSharedConfigRequest.getTestCaseIds())
                || CollectionUtils.isNotEmpty(createSharedConfigRequest.getIntegrationObjectIds())
        ) {
            // An item belongs to the requested platform when its agent id is among the ids of this
            // organization's agents for that platform; if no such agent exists, every attached
            // test case and integration object is reported.
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setPlatforms(Collections.singletonList(createSharedConfigRequest.getPlatform()));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            List<String> agentIdsRelatedToNeededPlatform = getValuesList(agents, Agent::getId);
            StringBuilder errorBuilder = new StringBuilder();
            if (CollectionUtils.isNotEmpty(createSharedConfigRequest.getTestCaseIds())) {
                TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
                testCaseSearchCriteria.setTestCaseIds(createSharedConfigRequest.getTestCaseIds());
                List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
                List<TestCase> testCasesRelatedToAnotherPlatform = new ArrayList<>();
                for (TestCase testCase : testCases) {
                    // A test case's agent id is read from its deserialized additional data, while
                    // integration objects carry it directly.
                    String agentId = testCase.getDeserializedAdditionalData().getAgentId();
                    if (!agentIdsRelatedToNeededPlatform.contains(agentId)) {
                        testCasesRelatedToAnotherPlatform.add(testCase);
                    }
                }
                if (CollectionUtils.isNotEmpty(testCasesRelatedToAnotherPlatform)) {
                    errorBuilder.append(
                            String.format("All attached test cases must relate to %s platform." +
                                            " But the following test cases belong to another platform:\n",
                                    createSharedConfigRequest.getPlatform()
                            )
                    );
                    // Offending items are listed by enhanced title, separated by a comma and a
                    // newline, under the heading appended just above.
                    errorBuilder.append(join(getValuesList(testCasesRelatedToAnotherPlatform, TestCase::getEnhancedTitle), ",\n"));
                    errorBuilder.append("\n");
                }
            }
            if (CollectionUtils.isNotEmpty(createSharedConfigRequest.getIntegrationObjectIds())) {
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(createSharedConfigRequest.getIntegrationObjectIds());
                List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
                List<IntegrationObject> integrationObjectsRelatedToAnotherPlatform = new ArrayList<>();
                // Chains are collected whatever their platform, so one object can be listed both
                // as belonging to another platform and as a chain.
                List<IntegrationObject> iflowChains = new ArrayList<>();
                for (IntegrationObject integrationObject : integrationObjects) {
                    if (!agentIdsRelatedToNeededPlatform.contains(integrationObject.getAgentId())) {
                        integrationObjectsRelatedToAnotherPlatform.add(integrationObject);
                    }
                    if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                        iflowChains.add(integrationObject);
                    }
                }
                if (CollectionUtils.isNotEmpty(integrationObjectsRelatedToAnotherPlatform)) {
                    errorBuilder.append(
                            String.format("All attached integration objects must relate to %s platform." +
                                            " But the following integration objects belong to another platform:\n",
                                    createSharedConfigRequest.getPlatform()
                            )
                    );
                    errorBuilder.append(join(getValuesList(integrationObjectsRelatedToAnotherPlatform, IntegrationObject::getTitle), ",\n"));
                    errorBuilder.append("\n");
                }
                // Mock data is refused only when at least one attached integration object is a
                // chain; test cases are not checked for this.
                if (!iflowChains.isEmpty() && createSharedConfigRequest.isTestWithMockData()) {
                    errorBuilder.append("'Test with mock data' is not allowed for IFlow Chains. The following IFlow Chains are found in the request:\n");
                    errorBuilder.append(join(getValuesList(iflowChains, IntegrationObject::getTitle), ",\n"));
                    errorBuilder.append("\n");
                }
            }
            // Empty only when neither the test case nor the integration object checks appended
            // anything; otherwise every finding goes out in one exception.
            String errorMessage = errorBuilder.toString();
            if (isNotEmpty(errorMessage)) {
                throw new ApplicationException(errorMessage);
            }
        }
        // Properties are checked only when the list is non-empty; each needs a non-blank name and
        // namespace, and messages count from 1, so a failing third entry is reported as Property
        // 3.
        if (!createSharedConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().isEmpty()) {
            Validator<IllegalArgumentException> validator = new Validator<>(
                    IllegalArgumentException::new,
                    true,
                    "Additional dynamic properties are not valid:\n"
            );
            for (
                    int dynamicPropertyInd = 0;
                    dynamicPropertyInd < createSharedConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().size();
                    dynamicPropertyInd++
            ) {
                DynamicProperty dynamicProperty = createSharedConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().get(dynamicPropertyInd);
                validator.requireObjectMatchesCriteria(
                        dynamicProperty,
                        prop -> StringUtils.isNotBlank(dynamicProperty.getName()) && StringUtils.isNotBlank(dynamicProperty.getNamespace()),
                        String.format("Property %d has empty name or namespace", dynamicPropertyInd + 1)
                );
            }
            // Called once after the loop, so every property has been checked before any exception
            // is raised.
            validator.throwIfAtLeastOneErrorRegistered();
        }
        // Applied to every request, whatever targets it names.
        validateRunStepsSelectionStrategy(
                createSharedConfigRequest.getRunStepsSelectionStrategy(),
                createSharedConfigRequest.getRunStepsFilter(),
                createSharedConfigRequest.isUseOnlyFinishingRunSteps()
        );
    }

    /**
     * Copies the title and the comparison options from the request into the record's deserialized
     * additional data, converting the collection item identification expressions through
     * createCollectionItemIdentificationRules. Id, organization, platform and creation date are
     * not touched here.
     */
    private void fillComparisonSettingsData(CreateSharedConfigRequest createSharedConfigRequest,
                                            ComparisonSettingsData comparisonSettingsData) {
        comparisonSettingsData.setTitle(createSharedConfigRequest.getTitle());
        ComparisonSettingsData.AdditionalData deserializedAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();
        deserializedAdditionalData.setComparisonStrategyType(createSharedConfigRequest.getComparisonStrategyType());
        deserializedAdditionalData.setEdiFunctionalGroupCorrelationKey(createSharedConfigRequest.getEdiFunctionalGroupCorrelationKey());
        deserializedAdditionalData.setEdiMessageCorrelationKey(createSharedConfigRequest.getEdiMessageCorrelationKey());
        deserializedAdditionalData.setItemIgnoreExpressions(createSharedConfigRequest.getItemIgnoreExpressions());
        deserializedAdditionalData.setMessagePropertiesIgnoreExpressions(createSharedConfigRequest.getMessagePropertiesIgnoreExpressions());
        deserializedAdditionalData.setOrderExpressions(createSharedConfigRequest.getOrderExpressions());
        deserializedAdditionalData.setUseExpectedMessageEncodingDuringComparison(createSharedConfigRequest.isUseExpectedMessageEncodingDuringComparison());
        deserializedAdditionalData.setUseAlphaNumericOrderNumber(createSharedConfigRequest.isUseAlphaNumericOrderNumber());
        deserializedAdditionalData.setDontCalculateOrderNumberForSingleEntry(createSharedConfigRequest.isDontCalculateOrderNumberForSingleEntry());
        deserializedAdditionalData.setIgnoreXmlAttributes(createSharedConfigRequest.isIgnoreXmlAttributes());
        deserializedAdditionalData.setCompareXmlAttributes(createSharedConfigRequest.isCompareXmlAttributes());
        deserializedAdditionalData.setTrimWhitespacesInXmlBeforeComparison(createSharedConfigRequest.isTrimWhitespacesInXmlBeforeComparison());
        deserializedAdditionalData.setTestWithMockData(createSharedConfigRequest.isTestWithMockData());
        deserializedAdditionalData.setAdditionalMessagePropertiesToSendWithTestMessage(createSharedConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage());
        deserializedAdditionalData.setRunStepsSelectionStrategy(createSharedConfigRequest.getRunStepsSelectionStrategy());
        deserializedAdditionalData.setRunStepsFilter(createSharedConfigRequest.getRunStepsFilter());
        deserializedAdditionalData.setUseOnlyFinishingRunSteps(createSharedConfigRequest.isUseOnlyFinishingRunSteps());
        deserializedAdditionalData.setCollectionItemIdentificationRules(
                createCollectionItemIdentificationRules(createSharedConfigRequest.getCollectionItemIdentificationExpressions())
        );
        deserializedAdditionalData.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(
                createSharedConfigRequest.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()
        );
        deserializedAdditionalData.setValidateReceiverIntegration(createSharedConfigRequest.isValidateReceiverIntegration());
        // Runs after all setters, so the serialized form holds every value copied above.
        comparisonSettingsData.serializeAdditionalData();
    }

    /**
     * Loads the keys of all links in the organization, across all data records, for
     * createComparisonSettings to test against; List.contains compares them with Key equality in a
     * linear scan.
     */
    private List<Key> getExistingComparisonSettingsKeys(String organizationId, boolean batchMode) {
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        List<ComparisonSettings> existingComparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        List<Key> existingComparisonSettingsKeys = new ArrayList<>();
        for (ComparisonSettings existingComparisonSettings : existingComparisonSettingsList) {
            existingComparisonSettingsKeys.add(existingComparisonSettings.getComparisonSettingsKey());
        }
        return existingComparisonSettingsKeys;
    }

    /**
     * Expands the request into one link per combination of message, partner, test case id and
     * integration object id, with a single null standing in for each empty list so that it still
     * contributes one value. For example, messages M1 and M2, no partners, no test cases and
     * integration object I1 yield two links: M1,null,null,I1 and M2,null,null,I1.
     */
    private List<ComparisonSettings> createComparisonSettingsList(CreateSharedConfigRequest createSharedConfigRequest,
                                                                  ComparisonSettingsData comparisonSettingsData,
                                                                  String organizationId,
                                                                  boolean batchMode) {
        List<Key> existingComparisonSettingsKeys = getExistingComparisonSettingsKeys(organizationId, batchMode);
        List<ComparisonSettings> comparisonSettingsList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(createSharedConfigRequest.getTestCaseIds())) {
            // Messages and partners are discarded once test case ids are present. These calls edit
            // the request's own lists, so the getters must return non-null mutable lists and the
            // request stays altered after the call; test cases T1 and T2 with no integration
            // objects give null,null,T1,null and null,null,T2,null.
            createSharedConfigRequest.getMessages().clear();
            createSharedConfigRequest.getPartners().clear();
        }
        if (CollectionUtils.isEmpty(createSharedConfigRequest.getMessages())) {
            createSharedConfigRequest.getMessages().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedConfigRequest.getPartners())) {
            createSharedConfigRequest.getPartners().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedConfigRequest.getTestCaseIds())) {
            createSharedConfigRequest.getTestCaseIds().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedConfigRequest.getIntegrationObjectIds())) {
            createSharedConfigRequest.getIntegrationObjectIds().add(null);
        }
        // The link count is the product of the four list sizes after padding: two messages, three
        // partners, no test cases and two integration objects give 2 × 3 × 1 × 2 = 12 links.
        for (String message : createSharedConfigRequest.getMessages()) {
            for (String partner : createSharedConfigRequest.getPartners()) {
                for (String testCaseId : createSharedConfigRequest.getTestCaseIds()) {
                    for (String integrationObjectId : createSharedConfigRequest.getIntegrationObjectIds()) {
                        createComparisonSettings(
                                comparisonSettingsData, existingComparisonSettingsKeys,
                                message, partner, testCaseId, integrationObjectId,
                                organizationId, comparisonSettingsList
                        );
                    }
                }
            }
        }
        return comparisonSettingsList;
    }

    /**
     * Builds the link for one combination and appends it to comparisonSettingsList, or throws when
     * its key is already used in the organization; the caller has written nothing yet, so the
     * first clash aborts the whole request.
     */
    private void createComparisonSettings(ComparisonSettingsData comparisonSettingsData,
                                          List<Key> existingComparisonSettingsKeys,
                                          String message,
                                          String partner,
                                          String testCaseId,
                                          String integrationObjectId,
                                          String organizationId,
                                          List<ComparisonSettings> comparisonSettingsList
    ) {
        ComparisonSettings comparisonSettings = new ComparisonSettings();
        comparisonSettings.setIntegrationObjectId(integrationObjectId);
        comparisonSettings.setMessage(message);
        comparisonSettings.setPartner(partner);
        comparisonSettings.setTestCaseId(testCaseId);
        comparisonSettings.setComparisonSettingsDataId(comparisonSettingsData.getId());
        comparisonSettings.setOrganizationId(organizationId);
        Key comparisonSettingsKey = comparisonSettings.getComparisonSettingsKey();
        if (existingComparisonSettingsKeys.contains(comparisonSettingsKey)) {
            throw new ApplicationException(String.format("Comparison settings for %s already exists", comparisonSettingsKey.toString()));
        }
        comparisonSettingsList.add(comparisonSettings);
    }

    /**
     * Regroups links by data record id. It builds one multi-value map per field and loads the
     * referenced test cases and non-deleted integration objects in one query each. It then fills
     * each record found on the links with its messages, partners and short info for test cases and
     * integration objects. The record objects taken from the links are modified and returned as
     * they are.
     */
    private List<ComparisonSettingsData> getSharedComparisonConfigDtoList(List<ComparisonSettings> comparisonSettingsList, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(getValuesSet(comparisonSettingsList, ComparisonSettings::getIntegrationObjectId)));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Map<String, IntegrationObject> integrationObjectMap = buildIdToObjectMap(integrationObjects, IntegrationObject::getId);
        Map<String, List<String>> comparisonSettingsDataIdToIntegrationObjectIdsMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getIntegrationObjectId
        );
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(new ArrayList<>(Utils.getValuesSet(comparisonSettingsList, ComparisonSettings::getTestCaseId)));
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, TestCase::getId);
        Map<String, List<String>> comparisonSettingsDataIdToTestCaseIdsMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getTestCaseId
        );
        Map<String, List<String>> comparisonSettingsDataIdToMessagesMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getMessage
        );
        Map<String, List<String>> comparisonSettingsDataIdToPartnersMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getPartner
        );
        Map<String, ComparisonSettingsData> comparisonSettingsDataMap = Utils.buildMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId, ComparisonSettings::getComparisonSettingsData
        );

        List<ComparisonSettingsData> sharedComparisonConfigDtoList = new ArrayList<>();
        for (Entry<String, ComparisonSettingsData> entry : comparisonSettingsDataMap.entrySet()) {
            String id = entry.getKey();
            ComparisonSettingsData comparisonSettingsData = entry.getValue();
            // getOrDefault supplies a fresh ArrayList so remove still works when no entry exists;
            // remove(null) drops the null placeholder that createComparisonSettingsList stores for
            // a link without a message.
            comparisonSettingsData.setMessages(comparisonSettingsDataIdToMessagesMap.getOrDefault(id, new ArrayList<>()));
            comparisonSettingsData.getMessages().remove(null);
            comparisonSettingsData.setPartners(comparisonSettingsDataIdToPartnersMap.getOrDefault(id, new ArrayList<>()));
            comparisonSettingsData.getPartners().remove(null);
            List<String> testCaseIds = comparisonSettingsDataIdToTestCaseIdsMap.getOrDefault(id, new ArrayList<>());
            List<TestCaseShortInfo> sharedComparisonConfigDtoTestCaseShortInfoList = new ArrayList<>();
            // Ids with no loaded test case, such as those the organization-scoped search did not
            // return, are logged and skipped instead of failing the whole read.
            for (String testCaseId : testCaseIds) {
                TestCase testCase = testCaseMap.get(testCaseId);
                if (testCase == null) {
                    log.warn("Test case with id {} is not found", testCaseId);
                    continue;
                }
                sharedComparisonConfigDtoTestCaseShortInfoList.add(new TestCaseShortInfo(testCase.getId(), testCase.getEnhancedTitle()));
            }
            comparisonSettingsData.setTestCases(sharedComparisonConfigDtoTestCaseShortInfoList);
            List<String> integrationObjectIds = comparisonSettingsDataIdToIntegrationObjectIdsMap.getOrDefault(id, new ArrayList<>());
            List<IntegrationObjectShortInfo> sharedComparisonConfigDtoIntegrationObjectShortInfoList = new ArrayList<>();
            // Ids with no loaded integration object, including deleted ones that the search
            // excluded, are logged and skipped in the same way.
            for (String integrationObjectId : integrationObjectIds) {
                IntegrationObject integrationObject = integrationObjectMap.get(integrationObjectId);
                if (integrationObject == null) {
                    log.warn("Integration object with id {} is not found", integrationObjectId);
                    continue;
                }
                sharedComparisonConfigDtoIntegrationObjectShortInfoList.add(
                        new IntegrationObjectShortInfo(integrationObject.getId(), integrationObject.getEntityTitle())
                );
            }
            comparisonSettingsData.setIntegrationObjects(sharedComparisonConfigDtoIntegrationObjectShortInfoList);
            sharedComparisonConfigDtoList.add(comparisonSettingsData);
        }
        return sharedComparisonConfigDtoList;
    }

    /**
     * Produces the six cells of a mapping row in header order: message, partner, test case title,
     * integration object title, configuration title and configuration id. A missing test case or
     * integration object gives an empty cell, and a null message or partner becomes an empty cell
     * when StringUtils.join renders the row.
     */
    public List<String> getFieldValuesList(ComparisonSettings comparisonSettings,
                                           TestCase testCase,
                                           IntegrationObject integrationObject,
                                           boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(comparisonSettings.getMessage());
        values.add(comparisonSettings.getPartner());
        if (testCase != null) {
            values.add(testCase.getEnhancedTitle());
        } else {
            values.add("");
        }
        if (integrationObject != null) {
            values.add(integrationObject.getEntityTitle());
        } else {
            values.add("");
        }
        values.add(comparisonSettings.getComparisonSettingsData().getTitle());
        values.add(comparisonSettings.getComparisonSettingsDataId());
        return values;
    }

    /**
     * Produces one configuration row whose 23 cells follow the header in
     * buildComparisonSettingsDataReport. Multi-value fields are joined with a comma and a space
     * and, when wrapByDoubleQuotes is true, enclosed in double quotes, which CSV readers treat as
     * one field. Boolean options become the text true or false.
     */
    public List<String> getFieldValuesList(ComparisonSettingsData comparisonSettingsData, boolean wrapByDoubleQuotes) {
        ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();
        List<String> values = new ArrayList<>();
        values.add(comparisonSettingsData.getId());
        values.add(comparisonSettingsData.getTitle());
        // A record without a platform gets an empty cell here instead of an enum name.
        values.add(comparisonSettingsData.getPlatform() != null ? comparisonSettingsData.getPlatform().name() : "");
        values.add(IrtUtils.getFormattedDate(comparisonSettingsData.getCreationDate(), "yyyy-MM-dd HH:mm:ss"));
        values.add(comparisonSettingsDataAdditionalData.getComparisonStrategyType().name());
        values.add(comparisonSettingsDataAdditionalData.getEdiFunctionalGroupCorrelationKey());
        values.add(comparisonSettingsDataAdditionalData.getEdiMessageCorrelationKey());
        // Stored expressions are split by splitExpressions and rejoined below with a comma and a
        // space, so two expressions end up in one cell as the first, a comma, a space and the
        // second.
        List<String> itemIgnoreExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getItemIgnoreExpressions());
        List<String> messagePropertiesIgnoreExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getMessagePropertiesIgnoreExpressions());
        List<String> orderExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getOrderExpressions());
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(messagePropertiesIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(orderExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(comparisonSettingsDataAdditionalData.getCollectionItemIdentificationExpressionsStrings(), ", "), wrapByDoubleQuotes));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseExpectedMessageEncodingDuringComparison()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseAlphaNumericOrderNumber()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isDontCalculateOrderNumberForSingleEntry()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isIgnoreXmlAttributes()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isCompareXmlAttributes()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isTrimWhitespacesInXmlBeforeComparison()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isTestWithMockData()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isValidateReceiverIntegration()));
        values.add(comparisonSettingsDataAdditionalData.getRunStepsSelectionStrategy().name());
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(comparisonSettingsDataAdditionalData.getRunStepsFilter(), ", "), wrapByDoubleQuotes));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseOnlyFinishingRunSteps()));
        return values;
    }

    /**
     * With wrap true, the value a, b is returned with a double quote added at each end; with wrap
     * false it is returned unchanged.
     */
    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\"" : value;
    }

    /**
     * Sorts the passed list in place by message and then by partner, putting null values first, so
     * messages null, B and A come out as null, A, B; rows then follow that order under the
     * six-column header.
     */
    private byte[] buildComparisonSettingsReport(List<ComparisonSettings> comparisonSettingsList,
                                                 Map<String, TestCase> testCaseMap,
                                                 Map<String, IntegrationObject> integrationObjectIdToIntegrationObjectMap) {
        comparisonSettingsList.sort(
                Comparator
                        .comparing(ComparisonSettings::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(ComparisonSettings::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
        );
        // The leading sep=; line tells spreadsheet programs that the separator is a semicolon
        // before the header row is read.
        StringBuilder comparisonSettingsReport = new StringBuilder("sep=;\n");
        comparisonSettingsReport.append("Message;Partner;Test case;Integration object;Comparison configuration title;Comparison configuration id\n");
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsReport.append(StringUtils.join(
                    getFieldValuesList(
                            comparisonSettings,
                            testCaseMap.getOrDefault(comparisonSettings.getTestCaseId(), null),
                            integrationObjectIdToIntegrationObjectMap.getOrDefault(comparisonSettings.getIntegrationObjectId(), null),
                            true
                    ),
                    ";"
            ));
            comparisonSettingsReport.append("\n");
        }
        // Encoded as UTF-8 by getBytes, which adds no byte order mark.
        return comparisonSettingsReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sorts by title in place, with null titles first, on the list the caller built from the map
     * values, then writes one row per record under the 23-column header.
     */
    private byte[] buildComparisonSettingsDataReport(List<ComparisonSettingsData> comparisonSettingsDataList) {
        comparisonSettingsDataList.sort(Comparator.comparing(ComparisonSettingsData::getTitle, Comparator.nullsFirst(Comparator.naturalOrder())));
        StringBuilder comparisonSettingsDataReport = new StringBuilder("sep=;\n");
        comparisonSettingsDataReport.append("Id;Title;Platform;Creation date;Comparison strategy type;Edi functional group correlation key;" +
                "Edi message correlation key;Item ignore expressions;Message properties ignore expressions;" +
                "Order expressions;Used collection item identification expressions;Use expected message encoding during comparison;" +
                "Use alpha numeric order number;Don't calculate order number for single entry;Ignore XML attributes;" +
                "XML attributes comparison;Trim whitespaces in XML before comparison;Test with mock data;" +
                "Don't skip adapter-specific properties by default during message sending;Validate receiver integration;" +
                "Run steps selection strategy;Run steps filter;Use only finishing run steps\n");
        for (ComparisonSettingsData comparisonSettingsData : comparisonSettingsDataList) {
            comparisonSettingsDataReport.append(StringUtils.join(getFieldValuesList(comparisonSettingsData, true), ";"));
            comparisonSettingsDataReport.append("\n");
        }
        return comparisonSettingsDataReport.toString().getBytes(StandardCharsets.UTF_8);
    }
}
