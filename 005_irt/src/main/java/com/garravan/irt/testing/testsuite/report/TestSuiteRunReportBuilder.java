/*
 * Fills an Excel report for one testing-template run, starting from a template workbook. A caller
 * creates the builder with init, sets the template, context URL, success filter and received-entry
 * fetcher through the fluent setters, and then calls build. build creates a cell style for each
 * result status, writes the summary cells, and then writes one row per test run result. Each row
 * is copied from template row 17, with rows starting at index 19. At the end the template rows are
 * removed and the data is shifted up. The test run list and each run's result list are sorted in
 * place.
 */
package com.garravan.irt.testing.testsuite.report;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRun.AdditionalData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.util.ExcelReportBuilderUtils;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.core.io.Resource;

@Slf4j
public class TestSuiteRunReportBuilder {

  /**
   * FastDateFormat is thread-safe, so one shared static instance is enough.
   */
  private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm a");

  private TestingTemplateRun testingTemplateRun;

  /**
   * Sorted in place during build, so it must be a mutable list.
   */
  private List<TestRun> testRuns;

  /**
   * Put in front of every in-app link fragment, such as "#/message/{id}".
   */
  private String contextUrl;

  /**
   * When false, SUCCESS results get no row, and the caption in row 14 reads "Processed Failed
   * Messages".
   */
  private boolean showSuccessfulMessages = false;

  /**
   * The first sheet must already contain rows 0, 3 to 11, 14, 17 and 18, with the cells used here,
   * because getRow and getCell results are used without null checks.
   */
  private Resource template;

  /**
   * Maps a compare-result id to its stored received entry; it is only called for results that have
   * such an id.
   */
  private Function<String, ReceivedReportEntryItem> receivedEntryFetcher;

  private TestSuiteRunReportBuilder(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
    this.testingTemplateRun = testingTemplateRun;
    this.testRuns = testRuns;
  }

  public static TestSuiteRunReportBuilder init(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
    return new TestSuiteRunReportBuilder(testingTemplateRun, testRuns);
  }

  public TestSuiteRunReportBuilder contextUrl(String url) {
    this.contextUrl = url;
    return this;
  }

  public TestSuiteRunReportBuilder showSuccessfulMessages(boolean showSuccessfulMessages) {
    this.showSuccessfulMessages = showSuccessfulMessages;
    return this;
  }

  public TestSuiteRunReportBuilder template(Resource template) {
    this.template = template;
    return this;
  }

  public TestSuiteRunReportBuilder receivedEntryFetcher(Function<String, ReceivedReportEntryItem> receivedEntryFetcher) {
    this.receivedEntryFetcher = receivedEntryFetcher;
    return this;
  }

  /**
   * The workbook is closed before the template stream; the output stream is only written to and is
   * left open for the caller.
   */
  public void build(OutputStream outputStream) throws Exception {
    InputStream inputStream = null;
    XSSFWorkbook reportWorkBook = null;
    try {
      inputStream = template.getInputStream();
      reportWorkBook = new XSSFWorkbook(inputStream);
      // Styles are keyed by status, so the status cell of each row takes its fill colour from the
      // entry's result status.
      Map<TestRunResultStatus, XSSFCellStyle> stylesMap = new HashMap<>();
      stylesMap.put(TestRunResultStatus.NOT_RECEIVED, getStyle(reportWorkBook, 255, 255, 255));
      stylesMap.put(TestRunResultStatus.RECEIVED, getStyle(reportWorkBook, 210, 255, 199));
      stylesMap.put(TestRunResultStatus.UNEXPECTED, getStyle(reportWorkBook, 255, 200, 117));
      stylesMap.put(TestRunResultStatus.NOT_COMPARED, getStyle(reportWorkBook, 77, 238, 255));
      stylesMap.put(TestRunResultStatus.SUCCESS, getStyle(reportWorkBook, 0, 255, 34));
      stylesMap.put(TestRunResultStatus.ERROR, getStyle(reportWorkBook, 255, 141, 141));
      XSSFSheet reportSheet = reportWorkBook.getSheetAt(0);
      fillReport(reportSheet, stylesMap, ExcelReportBuilderUtils.getLinkStyle(reportWorkBook));
      reportWorkBook.write(outputStream);
    } finally {
      if (reportWorkBook != null) {
        reportWorkBook.close();
      }
      IOUtils.closeQuietly(inputStream);
    }
  }

  /**
   * Every status style shares thin borders and centred alignment; only the solid fill colour
   * differs.
   */
  private XSSFCellStyle getStyle(XSSFWorkbook workbook, int r, int g, int b) {
    XSSFCellStyle style = workbook.createCellStyle();
    Color color = new Color(r, g, b, 64);
    style.setFillForegroundColor(new XSSFColor(color, workbook.getStylesSource().getIndexedColors()));
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    style.setBorderTop(BorderStyle.THIN);
    style.setBorderBottom(BorderStyle.THIN);
    style.setBorderLeft(BorderStyle.THIN);
    style.setBorderRight(BorderStyle.THIN);
    style.setAlignment(HorizontalAlignment.CENTER);
    style.setVerticalAlignment(VerticalAlignment.CENTER);
    return style;
  }

  /**
   * Writes the title in row 0, the template title and run counters in column 1 of rows 3 to 11,
   * and the section caption in row 14, then moves on to the per-result rows.
   */
  private void fillReport(XSSFSheet reportSheet, Map<TestRunResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
    log.debug("Filling batch report");
    reportSheet
      .getRow(0)
      .getCell(0)
      .setCellValue(
        ExcelReportBuilderUtils.getStringForWritingToCell(
          String.format(
            "REPORT ON TEST RUN ON %s BY %s",
            DATE_FORMAT.format(testingTemplateRun.getRunDate()),
            testingTemplateRun.getRunBy()
          )
        )
      );

    reportSheet
      .getRow(3)
      .getCell(1)
      .setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(testingTemplateRun.getTestingTemplate().getTitle()));

    reportSheet.getRow(4).getCell(1).setCellValue(testingTemplateRun.getTestCaseCount());
    reportSheet.getRow(5).getCell(1).setCellValue(testingTemplateRun.getTotalRunsCount());
    reportSheet.getRow(6).getCell(1).setCellValue(testingTemplateRun.getSuccessfulCount());
    reportSheet.getRow(7).getCell(1).setCellValue(testingTemplateRun.getErroredCount());
    reportSheet.getRow(8).getCell(1).setCellValue(testingTemplateRun.getNotComparedCount());
    reportSheet.getRow(9).getCell(1).setCellValue(testingTemplateRun.getUnfinishedCount());
    reportSheet.getRow(10).getCell(1).setCellValue(testingTemplateRun.getFailedCount());
    reportSheet.getRow(11).getCell(1).setCellValue(testingTemplateRun.getTimeoutElapsedCount());
    reportSheet
      .getRow(14)
      .getCell(0)
      .setCellValue(
        this.showSuccessfulMessages ? "Processed Messages" : "Processed Failed Messages"
      );
    fillTestCasesBlock(reportSheet, styleMap, linkStyle);
  }

  private void fillTestCasesBlock(XSSFSheet reportSheet, Map<TestRunResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
    log.debug("Filling test cases block");
    // Data rows start at index 19, below template row 17, which is copied for each entry, and row
    // 18, which is removed at the end.
    Wrapper<Integer> currentRowNum = new Wrapper<>(19);
    CreationHelper helper = reportSheet.getWorkbook().getCreationHelper();

    // Runs are ordered by agent id, test object title, test case id, message and then partner. The
    // first three use compareTo and need non-null values; StringUtils.compare puts a null message
    // or partner first.
    testRuns.sort((o1, o2) -> {
      AdditionalData o1AdditionalData = o1.getDeserializedAdditionalData();
      AdditionalData o2AdditionalData = o2.getDeserializedAdditionalData();
      int agentIdCompareResult = o1AdditionalData.getTestSystemAgentId().compareTo(o2AdditionalData.getTestSystemAgentId());
      if (agentIdCompareResult != 0) {
        return agentIdCompareResult;
      }
      int testObjectTitleCompareResult = o1.getTestObjectTitle().compareTo(o2.getTestObjectTitle());
      if (testObjectTitleCompareResult != 0) {
        return testObjectTitleCompareResult;
      }
      int testCaseIdCompareResult = o1.getTestCaseId().compareTo(o2.getTestCaseId());
      if (testCaseIdCompareResult != 0) {
        return testCaseIdCompareResult;
      }
      int messageCompareResult = StringUtils.compare(o1.getMessage(), o2.getMessage());
      if (messageCompareResult != 0) {
        return messageCompareResult;
      }
      return StringUtils.compare(o1.getPartner(), o2.getPartner());
    });
    for (TestRun testRun : testRuns) {
      testRun
        .getTestRunResults()
        .sort(Comparator.comparing(TestRunResult::getInboundMessageId, Comparator.nullsLast(Comparator.naturalOrder())));

      // Reset for each run, so the received numbering restarts at 1 for every test run.
      Wrapper<Integer> receivedCounter = new Wrapper<>(0);
      for (TestRunResult testRunResult : testRun.getTestRunResults()) {
        // Filtered here, before the fetcher is called, so skipped SUCCESS results cost no lookup.
        if (!this.showSuccessfulMessages && TestRunResultStatus.SUCCESS.equals(testRunResult.getResultStatus())) {
          continue;
        }

        ReportEntryItem reportEntryItem = null;
        // Results that have a compare-result id use the stored entry. All others get an entry
        // built from the result and the run.
        if (testRunResult.getCompareResultId() != null) {
          reportEntryItem = this.receivedEntryFetcher.apply(testRunResult.getCompareResultId());
        } else {
          reportEntryItem = new ReceivedReportEntryItem();
          if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
            // A not-received entry keeps only the expected id; no status is set on it here.
            reportEntryItem = new NotReceivedReportEntryItem();
            reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
          } else if (TestRunResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
            // An unexpected result has no expected message, so no origin id is set.
            reportEntryItem.setTestRunResultStatus(TestRunResultStatus.UNEXPECTED);
          } else {
            reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
            reportEntryItem.setTestRunResultStatus(testRunResult.getResultStatus());
          }
          reportEntryItem.setTestRunResultId(testRunResult.getId());
          reportEntryItem.setMessageTitle(Message.buildTitleFromAdditionalData(testRunResult.getDeserializedAdditionalData()));
          reportEntryItem.setProcessingType(testRunResult.getProcessingType());
          reportEntryItem.setStage(testRunResult.getStage());
          reportEntryItem.setMessageType(testRunResult.getMessageType());
          reportEntryItem.setMessage(testRun.getMessage());
          reportEntryItem.setPartner(testRun.getPartner());
          reportEntryItem.setExternalMessageId(testRunResult.getExternalMessageId());
        }

        // The template row is copied first so that every cell fillTestingResult reads through
        // getCell already exists and has its style.
        reportSheet.copyRows(17, 17, currentRowNum.getItem(), new CellCopyPolicy());
        XSSFRow currentRow = reportSheet.getRow(currentRowNum.getItem());
        fillTestingResult(
          helper,
          currentRow,
          receivedCounter,
          testRunResult.getInboundMessageId(),
          reportEntryItem,
          testRun,
          styleMap,
          linkStyle,
          testRunResult.isHasConfidentialData()
        );
        currentRowNum.setItem(currentRowNum.getItem() + 1);

        // Rows run from 19 up to 5017, so one run writes at most 4999 rows; the break ends only
        // this run's result loop.
        if (currentRowNum.getItem() > 5017) {
          log.warn("Test suite report generation was terminated because max rows limit 5017 is reached.");
          break;
        }
      }
    }

    // Row 18 is always removed. If any row was written, template row 17 goes too, and the data
    // moves up by two. For example, rows 19 to 21 (counter 22) become rows 17 to 19. With no data
    // rows, template row 17 stays.
    reportSheet.removeRow(reportSheet.getRow(18));
    if (currentRowNum.getItem() > 19) {
      reportSheet.removeRow(reportSheet.getRow(17));
      reportSheet.shiftRows(19, currentRowNum.getItem() - 1, -2);
    }
  }

  /**
   * encodeDifferences comes from the result's confidential-data flag and is passed on to
   * printDifferences.
   */
  private void fillTestingResult(
    CreationHelper helper,
    XSSFRow currentRow,
    Wrapper<Integer> receivedCounter,
    String originInboundMessageId,
    ReportEntryItem result,
    TestRun testRun,
    Map<TestRunResultStatus, XSSFCellStyle> styleMap,
    XSSFCellStyle linkStyle,
    boolean encodeDifferences
  ) {
    boolean isUnexpectedResult = TestRunResultStatus.UNEXPECTED.equals(result.getTestRunResultStatus());
    // Only SUCCESS and ERROR entries get difference columns, and for those entries result must be
    // a ReceivedReportEntryItem because of the cast below.
    boolean isFillingDifferences =
      TestRunResultStatus.SUCCESS.equals(result.getTestRunResultStatus()) ||
      TestRunResultStatus.ERROR.equals(result.getTestRunResultStatus());
    // Checked again because a fetched entry's status can differ from the TestRunResult status
    // filtered in the caller; returning here leaves the copied row empty.
    if (!this.showSuccessfulMessages && TestRunResultStatus.SUCCESS.equals(result.getTestRunResultStatus())) {
      return;
    }
    XSSFCellStyle style = styleMap.get(result.getTestRunResultStatus());
    AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
    // A not-received entry shows NOT_RECEIVED text, while the style still comes from its own
    // status, which may be null and then give a null style.
    if (result.isReceived()) {
      fillCell(currentRow, Column.STATUS.getIndex(), ExcelReportBuilderUtils.getStringForWritingToCell(result.getTestRunResultStatus().name()), style);
    } else {
      fillCell(currentRow, Column.STATUS.getIndex(), ExcelReportBuilderUtils.getStringForWritingToCell(TestRunResultStatus.NOT_RECEIVED.name()), style);
    }
    currentRow.getCell(Column.AGENT_SYSTEM_ID.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(testRun.getAgentSystemId()));
    currentRow.getCell(Column.TEST_SYSTEM_ID.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(testRun.getTestSystemId()));
    ExcelReportBuilderUtils.addLink(
      helper,
      currentRow.getCell(Column.AGENT_OBJECT.getIndex()),
      testRun.getAgentObjectTitle(),
      this.contextUrl + "#/int-object/" + testRunAdditionalData.getAgentObjectId() + "/common-information",
      linkStyle
    );
    ExcelReportBuilderUtils.addLink(
      helper,
      currentRow.getCell(Column.TEST_OBJECT.getIndex()),
      testRun.getTestObjectTitle(),
      this.contextUrl + "#/int-object/" + testRun.getTestObjectId() + "/common-information",
      linkStyle
    );
    ExcelReportBuilderUtils.addLink(
      helper,
      currentRow.getCell(Column.TESTCASE_ID.getIndex()),
      testRun.getTestCaseId(),
      this.contextUrl + "#/test-case/" + testRun.getTestCaseId() + "/information",
      linkStyle
    );
    currentRow.getCell(Column.MESSAGE.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(testRun.getMessage()));
    currentRow.getCell(Column.PARTNER.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(testRun.getPartner()));

    if (originInboundMessageId != null) {
      // Without an inbound id the cell is left as copied from the template.
      ExcelReportBuilderUtils.addLink(
        helper,
        currentRow.getCell(Column.INBOUND_MSG_ID.getIndex()),
        originInboundMessageId,
        this.contextUrl + "#/message/" + originInboundMessageId,
        linkStyle
      );
    }
    if (result.isReceived()) {
      // The counter is created per test run, so this writes the running count of its received rows.
      receivedCounter.setItem(receivedCounter.getItem() + 1);
      currentRow.getCell(Column.NUMBER_OF_RECEIVED.getIndex()).setCellValue(receivedCounter.getItem());
    }

    currentRow.getCell(Column.MESSAGE_TITLE.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(result.getMessageTitle()));
    // getStage() must be non-null for every entry, fetched or built.
    currentRow.getCell(Column.STAGE.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(result.getStage().getTitle()));
    if (result.isReceived()) {
      currentRow.getCell(Column.MESSAGE_TYPE.getIndex()).setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(result.getMessageType().name()));
    }
    if (!isUnexpectedResult) {
      // Unexpected results have no expected outbound message, so this link is skipped for them.
      ExcelReportBuilderUtils.addLink(
        helper,
        currentRow.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.getIndex()),
        result.getOriginMessageId(),
        this.contextUrl + "#/message/" + result.getOriginMessageId(),
        linkStyle
      );
    }

    if (result.isReceived()) {
      ExcelReportBuilderUtils.addLink(
        helper,
        currentRow.getCell(Column.TESTED_OUTBOUND_MSG_ID.getIndex()),
        result.getTestRunResultId(),
        this.contextUrl + "#/testing-result/" + result.getTestRunResultId(),
        linkStyle
      );
    }
    // A non-blank external id is a link into the agent's message monitor on PRO platforms and
    // plain text on all others; a blank id leaves the cell untouched.
    Platform testSystemPlatform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();
    if (StringUtils.isNotBlank(result.getExternalMessageId()) && Platform.PRO.equals(testSystemPlatform)) {
      ExcelReportBuilderUtils.addLink(
        helper,
        currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()),
        result.getExternalMessageId(),
        testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect()
          + "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid="
          + result.getExternalMessageId(),
        linkStyle
      );
    } else if (StringUtils.isNotBlank(result.getExternalMessageId()) && !Platform.PRO.equals(testSystemPlatform)) {
      currentRow
        .getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex())
        .setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(result.getExternalMessageId()));
    }
    if (isFillingDifferences) {
      ExcelReportBuilderUtils.printDifferences(
        (ReceivedReportEntryItem) result,
        currentRow,
        Column.EXPECTED_DIFFERENCES.getIndex(),
        Column.ACTUAL_DIFFERENCES.getIndex(),
        Column.MSG_PROP_DIF.getIndex(),
        encodeDifferences
      );
    }
  }

  private void fillCell(XSSFRow row, int index, String value, XSSFCellStyle style) {
    row.getCell(index).setCellValue(value);
    row.getCell(index).setCellStyle(style);
  }

  /**
   * Zero-based cell indexes that must match the column layout of template row 17.
   */
  private enum Column {
    STATUS(0),
    AGENT_SYSTEM_ID(1),
    TEST_SYSTEM_ID(2),
    AGENT_OBJECT(3),
    TEST_OBJECT(4),
    TESTCASE_ID(5),
    MESSAGE(6),
    PARTNER(7),
    INBOUND_MSG_ID(8),
    NUMBER_OF_RECEIVED(9),
    MESSAGE_TITLE(10),
    STAGE(11),
    MESSAGE_TYPE(12),
    EXPECTED_OUTBOUND_MSG_ID(13),
    TESTED_OUTBOUND_MSG_ID(14),
    EXTERNAL_TEST_MESSAGE_ID(15),
    EXPECTED_DIFFERENCES(16),
    ACTUAL_DIFFERENCES(17),
    MSG_PROP_DIF(18);

    private int index;

    Column(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }
  }
}
