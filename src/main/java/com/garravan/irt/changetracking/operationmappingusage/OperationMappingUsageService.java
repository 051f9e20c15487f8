/*
 * Two steps run in order for a report: prepareOperationMappingUsageReport turns the statistics
 * into one row per scenario interface, and buildOperationMappingReport receives that list as its
 * Camel body, together with the same request in a header. It links the rows to ICOs and their
 * operation mappings, writes the sheet and stores it. Statistics are either read from the uploaded
 * XML with a shared static XmlMapper or queried from the agent's adapter engine for the interval
 * that contains the current time. The other two public methods only list and delete stored report
 * entries.
 */
package com.garravan.irt.changetracking.operationmappingusage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.irt.changetracking.operationmappingusage.dto.GenerateOperationMappingUsageReportRequest;
import com.garravan.irt.changetracking.operationmappingusage.dto.OperationMappingUsageDto;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Operation mapping usage reports of a PI/PO agent: the message statistics of a month (uploaded as
 * the XML of the message overview servlet, or read from the system for the current month) are
 * matched to the agent's integrated configurations (ICO name = the scenario interface key of a
 * statistics row) and, through their links, to the operation mappings they use. The Excel report
 * lists every operation mapping of the agent with the scenarios using it and their message
 * counts, so unused mappings show up with no scenario. Reports are kept as blob store entries of
 * type OPERATION_MAPPING_USAGE_REPORT with the agent id in their additional data.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingUsageService {

    /**
     * Standard view of the message overview (sender/receiver entry view of the Adapter Engine).
     */
    private static final String MESSAGE_OVERVIEW_VIEW = "SR_ENTRY_VIEW_XPI";
    /**
     * The order must match the cell indexes in createExcelReport: 0 to 2 describe the mapping, 3
     * to 9 are the usage texts and 10 to 14 the counts; changing one means changing the other.
     */
    private static final String[] REPORT_COLUMNS = {
        "Operation Mapping", "Namespace", "Software Component", "Scenario Id", "Sender Party", "Sender Component",
        "Interface", "Interface Namespace", "Receiver Party", "Receiver Component", "Successful", "Scheduled",
        "Error", "Terminated with errors", "Test Cases"
    };
    /**
     * One instance is shared by all calls; it is only used to read trees, which Jackson supports
     * on a configured mapper.
     */
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final MessageStatisticsQueryClient messageStatisticsQueryClient;

    /**
     * Reads the message statistics of the request (the uploaded file, or the current month of the
     * agent's system when none was uploaded) into one row per scenario interface, counts summed.
     */
    public List<OperationMappingUsageDto> prepareOperationMappingUsageReport(GenerateOperationMappingUsageReportRequest request) throws Exception {
        log.debug("#prepareOperationMappingUsageReport(GenerateOperationMappingUsageReportRequest request): {}", request);
        ResultData resultData;
        // An uploaded file wins; only without one is the agent looked up and its system queried,
        // so the upload path does not check the agent here.
        if (request.getMessagesStatistic() != null) {
            resultData = parseUploadedStatistic(request.getMessagesStatistic());
        } else {
            resultData = readCurrentMonthStatistic(getAgent(request));
        }
        // These rows are not yet matched to ICOs; that happens in buildOperationMappingReport.
        return toOperationMappingUsageRows(resultData);
    }

    /**
     * Builds the Excel report from the prepared rows and stores it for the agent of the request.
     */
    public BlobStoreEntry buildOperationMappingReport(
        @Header("generateOperationMappingUsageReportRequest") GenerateOperationMappingUsageReportRequest request,
        @Body List<OperationMappingUsageDto> operationMappingUsageRows
    ) throws IOException {
        log.debug("#buildOperationMappingReport(GenerateOperationMappingUsageReportRequest request, List<OperationMappingUsageDto> operationMappingUsageRows): {}, {}",
            request, operationMappingUsageRows.size());
        // Throws ApplicationException when the agent is not found for this organization, before
        // any other query runs.
        Agent agent = getAgent(request);
        String organizationId = request.getOrganizationId();

        List<TrackedObject> icos = getLatestAgentObjects(agent, TrackedObjectType.ICO);
        // ICOs are indexed by name because a statistics row only carries the scenario interface
        // key; if two ICOs share a name, the later one in search order wins.
        Map<String, TrackedObject> icoByName = new LinkedHashMap<>();
        icos.forEach(ico -> icoByName.put(ico.getName(), ico));
        Map<String, List<String>> icoIdToOperationMappingIds = new LinkedHashMap<>();
        // One query fetches the operation mapping links of all ICOs at once, grouped by ICO id; an
        // ICO may link several mappings.
        for (TrackedObjectToTrackedObjectLink link : trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
            icos.stream().map(TrackedObject::getId).toList(), List.of(TrackedObjectType.OPERATION_MAPPING), false)) {
            icoIdToOperationMappingIds.computeIfAbsent(link.getParentObjectId(), key -> new ArrayList<>()).add(link.getChildObjectId());
        }

        // operation mapping id -> rows of the scenarios that use it
        Map<String, List<OperationMappingUsageDto>> operationMappingIdToRows = new LinkedHashMap<>();
        for (OperationMappingUsageDto row : operationMappingUsageRows) {
            TrackedObject ico = findIco(icoByName, row);
            // Rows whose scenario matches no ICO of the agent are left out of the report.
            if (ico == null) {
                continue;
            }
            // Runs before the mapping lookup, so a row gets its scenario id and test case count
            // even when its ICO links no operation mapping.
            fillTestCaseData(row, ico, organizationId);
            // The same row object is added under every mapping its ICO uses, so it shows up once
            // per mapping in the sheet.
            for (String operationMappingId : icoIdToOperationMappingIds.getOrDefault(ico.getId(), List.of())) {
                operationMappingIdToRows.computeIfAbsent(operationMappingId, key -> new ArrayList<>()).add(row);
            }
        }

        // Copied into a new list, so the sort below works on a list owned by this method.
        List<TrackedObject> operationMappings = new ArrayList<>(getLatestAgentObjects(agent, TrackedObjectType.OPERATION_MAPPING));
        // Sorted by name with null names last; the sheet follows this order.
        operationMappings.sort(Comparator.comparing(TrackedObject::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        byte[] report = createExcelReport(operationMappings, operationMappingIdToRows);

        BlobStoreEntry reportEntry = new BlobStoreEntry();
        reportEntry.setOrganizationId(organizationId);
        reportEntry.setEntryType(BlobStoreEntryType.OPERATION_MAPPING_USAGE_REPORT);
        reportEntry.setPayload(report);
        reportEntry.setCreationDate(new Date());
        // The time part uses hyphens instead of colons, for example 14-05-09 for 14:05:09, after
        // the agent's system id.
        reportEntry.getDeserializedAdditionalData().setName(String.format("Operation mapping usage %s %s",
            agent.getSystemId(), new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(reportEntry.getCreationDate())));
        reportEntry.getDeserializedAdditionalData().setExtension("xlsx");
        reportEntry.getDeserializedAdditionalData().setAgentId(agent.getId());
        // Runs after the three setters and before the insert, so the stored additional data
        // includes name, extension and agent id.
        reportEntry.serializeAdditionalData();
        // Compressed before the insert, so the compressed bytes are what gets stored.
        reportEntry.compress();
        blobStoreEntryDao.insert(reportEntry, false);
        log.info("Operation mapping usage report {} was stored for agent {}", reportEntry.getId(), agent.getSystemId());
        // The payload is cleared only after the insert, so the returned entry carries no report
        // bytes, like the entries from getOperationMappingUsageReports.
        reportEntry.clearPayload();
        return reportEntry;
    }

    /**
     * Stored reports of the agent, newest first, without payloads.
     */
    public List<BlobStoreEntry> getOperationMappingUsageReports(String organizationId, String agentId) {
        log.debug("#getOperationMappingUsageReports(String organizationId, String agentId): {}, {}", organizationId, agentId);
        return blobStoreEntryDao.getWithoutPayloadsByEntryTypeAndAgentId(organizationId, BlobStoreEntryType.OPERATION_MAPPING_USAGE_REPORT, agentId, false);
    }

    public void deleteOperationMappingUsage(String reportId) {
        log.debug("#deleteOperationMappingUsage(String reportId): {}", reportId);
        blobStoreEntryDao.deleteByIds(Collections.singletonList(reportId), false);
    }

    private Agent getAgent(GenerateOperationMappingUsageReportRequest request) {
        // A null result from the lookup by agent and organization id ends the call with
        // ApplicationException.
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId(), false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", request.getAgentId()));
        }
        return agent;
    }

    private ResultData readCurrentMonthStatistic(Agent agent) throws Exception {
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        String component = messageStatisticsQueryClient.getPiComponent(connectionProperties);
        // Every later statistics call needs the adapter engine component, so without it nothing
        // can be read.
        if (component == null) {
            throw new ApplicationException(String.format("Cannot find the adapter engine component of agent %s", agent.getSystemId()));
        }
        // Taken once, so every interval is compared with the same instant.
        OffsetDateTime now = OffsetDateTime.now();
        List<Map<String, String>> monthlyIntervals = messageStatisticsQueryClient.getMonthlyTimeIntervals(connectionProperties, component, MESSAGE_OVERVIEW_VIEW)
            .getIntervals();
        // Also makes sure the fallback to the last interval below always has an element.
        if (monthlyIntervals.isEmpty()) {
            throw new ApplicationException(String.format("Agent %s has no monthly message statistics", agent.getSystemId()));
        }
        // the interval that contains now; when the dates are not ISO-8601, the last (latest) one
        Map<String, String> currentMonth = monthlyIntervals.stream()
            .filter(interval -> containsNow(interval, now))
            .findFirst()
            .orElse(monthlyIntervals.get(monthlyIntervals.size() - 1));
        MessageStatisticsQueryResults results = messageStatisticsQueryClient.getMessageStatisticsQueryResults(
            connectionProperties, component, MESSAGE_OVERVIEW_VIEW, currentMonth.get("Begin"), currentMonth.get("End"), "true");
        return results.getResultData();
    }

    private static boolean containsNow(Map<String, String> interval, OffsetDateTime now) {
        try {
            // Half-open check, Begin <= now < End, so at a month boundary the new interval wins. A
            // missing or non-ISO-8601 date makes parse throw, and the interval then counts as not
            // containing now.
            return !now.isBefore(OffsetDateTime.parse(interval.get("Begin"))) && now.isBefore(OffsetDateTime.parse(interval.get("End")));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * The uploaded file is the XML answer of the message overview servlet (Data/ColumnNames/Column
     * and Data/DataRows/Row/Entry).
     */
    private static ResultData parseUploadedStatistic(byte[] messagesStatistic) {
        try {
            // path returns a missing node instead of null, so absent elements lead to empty
            // columns or no rows rather than a NullPointerException.
            JsonNode data = XML_MAPPER.readTree(messagesStatistic).path("Data");
            ResultData resultData = new ResultData(textValues(data.path("ColumnNames").path("Column")), new ArrayList<>());
            JsonNode rows = data.path("DataRows").path("Row");
            // Jackson's XML reader returns a single Row element as an object and repeated ones as
            // an array; wrapping the single case lets one loop handle both, and a missing DataRows
            // gives no rows.
            for (JsonNode row : rows.isArray() ? rows : List.of(rows)) {
                if (!row.isMissingNode()) {
                    resultData.getRowValues().add(textValues(row.path("Entry")));
                }
            }
            return resultData;
        } catch (IOException ex) {
            // Unreadable XML is turned into ApplicationException with the parser message.
            throw new ApplicationException("Cannot parse the uploaded message statistics: " + ex.getMessage(), ex);
        }
    }

    private static List<String> textValues(JsonNode node) {
        List<String> values = new ArrayList<>();
        // The same wrapping as for rows handles one or many values.
        for (JsonNode value : node.isArray() ? node : List.of(node)) {
            if (!value.isMissingNode()) {
                // Entries that are not value nodes become empty strings, so later values keep the
                // position of their column name.
                values.add(value.isValueNode() ? value.asText() : "");
            }
        }
        return values;
    }

    /**
     * Statistics come either with one count column per status, or with a status column and a
     * count column (one row per status).
     */
    private static List<OperationMappingUsageDto> toOperationMappingUsageRows(ResultData resultData) {
        // Keyed by the row itself, so rows that are equal under OperationMappingUsageDto's equals
        // merge into the first one; LinkedHashMap keeps the order in which they first appear.
        Map<OperationMappingUsageDto, OperationMappingUsageDto> rows = new LinkedHashMap<>();
        // Missing result data, column names or row values give an empty list, and the report then
        // lists every mapping without usage.
        if (resultData == null || resultData.getColumnNames() == null || resultData.getRowValues() == null) {
            return new ArrayList<>();
        }
        // Column names are trimmed and lowercased, so " Sender Party" matches "sender party".
        List<String> columns = resultData.getColumnNames().stream().map(column -> StringUtils.lowerCase(StringUtils.trim(column))).toList();
        // A status column together with a count column selects the long format; otherwise every
        // column name is treated as a status below.
        int statusColumn = columns.indexOf("status");
        int countColumn = indexOfAny(columns, "message count", "count", "total", "messages");
        for (List<String> values : resultData.getRowValues()) {
            if (values == null) {
                continue;
            }
            OperationMappingUsageDto row = new OperationMappingUsageDto();
            // Each field takes the first alias found, in the order listed; a missing column gives
            // null.
            row.setSenderPartner(value(values, indexOfAny(columns, "sender party")));
            row.setSenderComponent(value(values, indexOfAny(columns, "sender component", "sender service")));
            row.setReceiverPartner(value(values, indexOfAny(columns, "receiver party")));
            row.setReceiverComponent(value(values, indexOfAny(columns, "receiver component", "receiver service")));
            row.setInterfaceName(value(values, indexOfAny(columns, "interface", "sender interface", "interface name")));
            row.setInterfaceNamespace(value(values, indexOfAny(columns, "interface namespace", "sender interface namespace", "namespace")));
            // computeIfAbsent returns the earlier equal row if there is one, and the counts of
            // this line are added to that row.
            OperationMappingUsageDto aggregated = rows.computeIfAbsent(row, key -> row);
            if (statusColumn >= 0 && countColumn >= 0) {
                // Long format: for example status "Delivered" with count "12" adds 12 to the
                // successful count.
                addCount(aggregated, value(values, statusColumn), value(values, countColumn));
            } else {
                for (int index = 0; index < columns.size(); index++) {
                    // Wide format: every column is tried; text columns fail the digit check in
                    // addCount and names that match no keyword add nothing, so a column "error"
                    // with "3" adds 3 errors.
                    addCount(aggregated, columns.get(index), value(values, index));
                }
            }
        }
        return new ArrayList<>(rows.values());
    }

    private static void addCount(OperationMappingUsageDto row, String status, String countValue) {
        String normalizedStatus = StringUtils.lowerCase(status);
        // A blank status or a value that is not all digits (empty, null, "-3", "1.5") adds
        // nothing.
        if (StringUtils.isBlank(normalizedStatus) || !StringUtils.isNumeric(StringUtils.trim(countValue))) {
            return;
        }
        // A digit string beyond int range makes parseInt throw NumberFormatException.
        int count = Integer.parseInt(StringUtils.trim(countValue));
        // The order of checks matters: "terminated with errors" contains "error" but is counted as
        // terminated because that check comes first.
        if (StringUtils.containsAny(normalizedStatus, "terminat", "cancel")) {
            row.setCountTerminatedWithErrorsMessage(row.getCountTerminatedWithErrorsMessage() + count);
        } else if (StringUtils.containsAny(normalizedStatus, "error", "fail")) {
            row.setCountErrorMessage(row.getCountErrorMessage() + count);
        } else if (StringUtils.containsAny(normalizedStatus, "schedul", "wait", "holding", "delivering")) {
            row.setCountScheduledMessage(row.getCountScheduledMessage() + count);
        } else if (StringUtils.containsAny(normalizedStatus, "success", "delivered", "dlvd", "completed")) {
            row.setCountSuccessfulMessage(row.getCountSuccessfulMessage() + count);
        }
    }

    /**
     * The order of the given names decides, not the column position: with both "interface" and
     * "sender interface" present, "interface" is used; -1 when none is present.
     */
    private static int indexOfAny(List<String> columns, String... names) {
        for (String name : names) {
            int index = columns.indexOf(name);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    private static String value(List<String> values, int index) {
        // A negative index, a short row or a blank value all give null.
        return index >= 0 && index < values.size() ? StringUtils.trimToNull(values.get(index)) : null;
    }

    /**
     * The ICO named like the row; an ICO without receiver (receivers determined by rules) matches
     * every receiver.
     */
    private static TrackedObject findIco(Map<String, TrackedObject> icoByName, OperationMappingUsageDto row) {
        TrackedObject ico = icoByName.get(row.getScenarioInterface());
        if (ico == null) {
            // Fallback with the last two parts removed and left empty: "A|B|C|D|E" is looked up as
            // "A|B|C||".
            ico = icoByName.get(StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(row.getScenarioInterface(), "|"), "|") + "||");
        }
        return ico;
    }

    /**
     * Scenario id and number of test cases come from the PI/PO integration objects of the ICO.
     */
    private void fillTestCaseData(OperationMappingUsageDto row, TrackedObject ico, String organizationId) {
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setAgentId(ico.getAgentId());
        // Integration objects are searched by the ICO's agent and its group id.
        criteria.setTrackedObjectGroupIds(Collections.singletonList(ico.getGroupId()));
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectProObjectsByCriteria(criteria, false);
        // Runs before the sum below, which reads getNumberOfTestCases from the same objects.
        integrationObjectDao.setCountersForIntegrationObjects(integrationObjects, false);
        // The first object's id is the scenario id; with no objects the row gets null and 0 test
        // cases.
        row.setScenarioId(integrationObjects.isEmpty() ? null : integrationObjects.get(0).getId());
        row.setNumberOfTestCases(integrationObjects.stream().mapToInt(IntegrationObject::getNumberOfTestCases).sum());
    }

    private List<TrackedObject> getLatestAgentObjects(Agent agent, TrackedObjectType objectType) {
        TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(objectType))
            .useAliveActualVersion()
            .build();
        return trackedObjectDao.searchByCriteria(criteria, false);
    }

    private static byte[] createExcelReport(List<TrackedObject> operationMappings, Map<String, List<OperationMappingUsageDto>> operationMappingIdToRows) throws IOException {
        // Both resources are closed when the method ends, also when writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet("Operation mapping usage");
            XSSFCellStyle headerStyle = workbook.createCellStyle();
            XSSFFont headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            Row headerRow = sheet.createRow(0);
            for (int index = 0; index < REPORT_COLUMNS.length; index++) {
                headerRow.createCell(index).setCellValue(REPORT_COLUMNS[index]);
                headerRow.getCell(index).setCellStyle(headerStyle);
            }
            int rowNumber = 1;
            for (TrackedObject operationMapping : operationMappings) {
                Collection<OperationMappingUsageDto> usages = operationMappingIdToRows.getOrDefault(operationMapping.getId(), List.of());
                // A mapping with no usage gets a single row holding only the first three columns,
                // so unused mappings stay visible.
                for (OperationMappingUsageDto usage : usages.isEmpty() ? Collections.<OperationMappingUsageDto>singletonList(null) : usages) {
                    Row row = sheet.createRow(rowNumber++);
                    row.createCell(0).setCellValue(operationMapping.getDisplayedName());
                    // operation mapping names are "name|namespace|SWC version id"
                    String[] nameParts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(operationMapping.getName()), '|');
                    // splitPreserveAllTokens keeps empty parts, so "M||id" gives an empty
                    // namespace instead of moving the id into it; a name without "|" gives an
                    // empty namespace.
                    row.createCell(1).setCellValue(nameParts.length > 1 ? nameParts[1] : "");
                    row.createCell(2).setCellValue(StringUtils.defaultString(operationMapping.getSwcName()));
                    if (usage != null) {
                        // The order matches report columns 3 to 9; null texts are written as empty
                        // cells.
                        String[] texts = {usage.getScenarioId(), usage.getSenderPartner(), usage.getSenderComponent(), usage.getInterfaceName(),
                            usage.getInterfaceNamespace(), usage.getReceiverPartner(), usage.getReceiverComponent()};
                        for (int index = 0; index < texts.length; index++) {
                            row.createCell(3 + index).setCellValue(StringUtils.defaultString(texts[index]));
                        }
                        // The order matches report columns 10 to 14.
                        int[] counts = {usage.getCountSuccessfulMessage(), usage.getCountScheduledMessage(), usage.getCountErrorMessage(),
                            usage.getCountTerminatedWithErrorsMessage(), usage.getNumberOfTestCases()};
                        for (int index = 0; index < counts.length; index++) {
                            row.createCell(10 + index).setCellValue(counts[index]);
                        }
                    }
                }
            }
            for (int index = 0; index < REPORT_COLUMNS.length; index++) {
                // POI measures width in 1/256 of a character, so every column is 25 characters
                // wide.
                sheet.setColumnWidth(index, 25 * 256);
            }
            // Written once, after all rows and widths are set, so the returned bytes hold the
            // complete workbook.
            workbook.write(outputStream);
            return outputStream.toByteArray();
        }
    }
}
