/*
 * Renders the Excel report for one test run by loading a workbook template and writing it out with
 * the values filled in. A caller gets a builder from init, sets the template, context URL and
 * entry fetcher with the chained setters, and then calls build once with an output stream. The
 * first sheet receives run-level summary values in fixed cells. The second sheet receives one row
 * for each result item, each row copied from a template row; once all rows are written, the
 * template rows are removed and the generated rows are moved up into their place.
 */
package com.garravan.irt.testing.testcase.report;

import com.garravan.commons.Function;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.Wrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.core.io.Resource;

import static com.garravan.irt.util.ExcelReportBuilderUtils.addLink;
import static com.garravan.irt.util.ExcelReportBuilderUtils.getLinkStyle;
import static com.garravan.irt.util.ExcelReportBuilderUtils.getStringForWritingToCell;
import static com.garravan.irt.util.ExcelReportBuilderUtils.printDifferences;

@Slf4j
public class TestRunReportBuilder {

	/**
	 * FastDateFormat can be shared across threads; "hh" with "a" gives a 12-hour clock, so 14:05
	 * is written as "02:05 PM".
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");

	private TestRun testRun;
	private List<ReportEntry> reportEntries;
	/**
	 * Used only to resolve LazyReceivedReportEntryItem results into full items while rows are
	 * filled.
	 */
	private Function<String, ReceivedReportEntryItem> entryFetcher;

	/**
	 * Joined into every link as the prefix before "#/message/" or "#/testing-result/", so it must
	 * be set before build.
	 */
	private String contextUrl;
	/**
	 * Must contain a summary sheet at index 0 whose rows 0 to 20 hold the cells written below, and
	 * a details sheet at index 1 with a template row at index 2.
	 */
	private Resource template;

	private TestRunReportBuilder(TestRun testRun, List<ReportEntry> reportEntries) {
		this.testRun = testRun;
		this.reportEntries = reportEntries;
	}

	public static TestRunReportBuilder init(TestRun testRun, List<ReportEntry> reportEntries) {
		return new TestRunReportBuilder(testRun, reportEntries);
	}

	public TestRunReportBuilder contextUrl(String url) {
		this.contextUrl = url;
		return this;
	}

	public TestRunReportBuilder entryFetcher(Function<String, ReceivedReportEntryItem> entryFetcher) {
		this.entryFetcher = entryFetcher;
		return this;
	}

	public TestRunReportBuilder template(Resource file) {
		this.template = file;
		return this;
	}

	/**
	 * The finally block closes the workbook and the template stream but not the caller's output
	 * stream, and it runs even when filling fails.
	 */
	public void build(OutputStream outputStream) throws Exception {
		InputStream inputStream = null;
		XSSFWorkbook reportWorkBook = null;
		try {
			inputStream = template.getInputStream();
			reportWorkBook = new XSSFWorkbook(inputStream);
			XSSFSheet commonInfoSheet = reportWorkBook
					.getSheetAt(0);
			fillCommonInfo(commonInfoSheet);

			// With no entries, the details sheet is left as it is in the template, template rows
			// included.
			if (CollectionUtils.isNotEmpty(reportEntries)) {
				XSSFSheet detailsSheet = reportWorkBook
						.getSheetAt(1);
				XSSFCellStyle linkStyle = getLinkStyle(reportWorkBook);

				fillDetails(detailsSheet, linkStyle);
			}

			reportWorkBook.write(outputStream);
		} finally {
			if (reportWorkBook != null) {
				reportWorkBook.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Writes to fixed rows and cells, so a template without those rows or cells fails with a
	 * NullPointerException when getRow or getCell returns null.
	 */
	private void fillCommonInfo(XSSFSheet commonInfoSheet) {
		log.debug("Filling common info");
		TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
		commonInfoSheet.getRow(0).getCell(0).setCellValue(getStringForWritingToCell(String.format(
				"REPORT ON TEST RUN on %s BY %s", DATE_FORMAT.format(testRun.getRunDate()), testRun.getRunBy())));

		// PRO runs take rows 3 to 8 from the target message header and keep the template labels.
		// Other platforms write integration object fields into rows 3 to 6, replace those labels,
		// and blank the labels of rows 7 and 8.
		if (testRunAdditionalData.getTestSystemPlatform().equals(Platform.PRO)) {
			commonInfoSheet.getRow(3).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getSenderPartyID()));
			commonInfoSheet.getRow(4).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getSenderComponentID()));
			commonInfoSheet.getRow(5).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getInterfaceName()));
			commonInfoSheet.getRow(6).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getInterfaceNamespace()));
			commonInfoSheet.getRow(7).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getReceiverPartyID()));
			commonInfoSheet.getRow(8).getCell(1).setCellValue(getStringForWritingToCell(testRunAdditionalData.getTargetTestObjectHeader().getReceiverComponentID()));
		} else {
			CpiIntegrationObjectData cpiIntegrationObjectData = testRun.getTestIntegrationObject().getConcreteObjectData(CpiIntegrationObjectData.class);
			commonInfoSheet.getRow(3).getCell(0).setCellValue("IFlow Name:");
			commonInfoSheet.getRow(3).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getDisplayedName()));
			commonInfoSheet.getRow(4).getCell(0).setCellValue("Package:");
			commonInfoSheet.getRow(4).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getPackageName()));
			commonInfoSheet.getRow(5).getCell(0).setCellValue("External Id:");
			commonInfoSheet.getRow(5).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getExternalId()));
			commonInfoSheet.getRow(6).getCell(0).setCellValue("Version:");
			commonInfoSheet.getRow(6).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getVersion()));
			commonInfoSheet.getRow(7).getCell(0).setCellValue("");
			commonInfoSheet.getRow(8).getCell(0).setCellValue("");
		}

		commonInfoSheet.getRow(11).getCell(1).setCellValue(testRun.getTestCaseType().toString());
		commonInfoSheet.getRow(12).getCell(1).setCellValue(testRun.getTotalTestedMessagesCount());
		commonInfoSheet.getRow(13).getCell(1).setCellValue("");
		commonInfoSheet.getRow(14).getCell(1).setCellValue(testRun.getNotReceivedMessagesCount());
		// The duration is truncated to an int before it is written.
		commonInfoSheet.getRow(15).getCell(1).setCellValue(testRun.getDuration().intValue());

		List<String> itemIgnoreList;

		// The expressions are stored separated by ";" and written one per line. The row height is
		// multiplied by their count, so three expressions on a 15 pt row give 45 pt.
		if (StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions())) {
			itemIgnoreList = Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions().split(";"));
		} else {
			itemIgnoreList = new ArrayList<>();
		}

		commonInfoSheet.getRow(16).getCell(1).setCellValue(getStringForWritingToCell(StringUtils.join(itemIgnoreList, ";\n")));

		if (CollectionUtils.isNotEmpty(itemIgnoreList)) {
			commonInfoSheet.getRow(16).setHeightInPoints(commonInfoSheet.getRow(16).getHeightInPoints() * itemIgnoreList.size());
		}

		List<String> msgPropertyIgnoreList;

		// Follows the same split, join and resize steps as the item ignore list, applied to row
		// 17.
		if (StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions())) {
			msgPropertyIgnoreList = Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions().split(";"));
		} else {
			msgPropertyIgnoreList = new ArrayList<>();
		}

		commonInfoSheet.getRow(17).getCell(1).setCellValue(getStringForWritingToCell(StringUtils.join(msgPropertyIgnoreList, ";\n")));

		if (CollectionUtils.isNotEmpty(msgPropertyIgnoreList)) {
			commonInfoSheet.getRow(17).setHeightInPoints(commonInfoSheet.getRow(17).getHeightInPoints() * msgPropertyIgnoreList.size());
		}

		commonInfoSheet.getRow(18).getCell(1).setCellValue(getStringForWritingToCell(testRun.getMessage()));
		commonInfoSheet.getRow(19).getCell(1).setCellValue(getStringForWritingToCell(testRun.getPartner()));
		commonInfoSheet.getRow(20).getCell(1).setCellValue(getStringForWritingToCell(testRun.getStatus().name()));
	}

	/**
	 * Output rows start at index 4, below the template rows at 2 and 3. testsCounter numbers
	 * entries from 1, and receivedCounter restarts for each entry. The results are sorted by stage
	 * number in place, which also reorders the entry's own list.
	 */
	private void fillDetails(XSSFSheet detailsSheet, XSSFCellStyle linkStyle) {
		log.debug("Filling details");
		Wrapper<Integer> currentOutboundRowNum = new Wrapper<>(4);
		int testsCounter = 0;
		CreationHelper helper = detailsSheet.getWorkbook().getCreationHelper();
		for (ReportEntry reportEntry : reportEntries) {
			testsCounter++;
			Wrapper<Integer> receivedCounter = new Wrapper<>(0);
			Wrapper<Integer> printedCounter = new Wrapper<>(0);
			reportEntry.getResults().sort(Comparator.comparing(o -> o.getStage().getStageNumber()));
			for (ReportEntryItem reportEntryItem : reportEntry.getResults()) {
				// Each result row starts as a copy of template row 2, so any cell this code leaves
				// unwritten keeps the template's content and style.
				detailsSheet.copyRows(2, 2, currentOutboundRowNum.getItem(), new CellCopyPolicy());
				XSSFRow row = detailsSheet.getRow(currentOutboundRowNum.getItem());
				fillTestingResult(helper, row, receivedCounter, testsCounter, reportEntry.getOriginInboundMessageId(), reportEntryItem, printedCounter, linkStyle);
				currentOutboundRowNum.setItem(currentOutboundRowNum.getItem() + 1);
			}
		}
		// drop the template rows and move the generated rows up in their place
		detailsSheet.removeRow(detailsSheet.getRow(2));
		// Removing a row clears its contents but keeps the row index, which leaves indices 2 and 3
		// empty for the shift that follows.
		detailsSheet.removeRow(detailsSheet.getRow(3));
		// Moves every generated row up by two; three results written at rows 4, 5 and 6 end up at
		// rows 2, 3 and 4.
		detailsSheet.shiftRows(4, currentOutboundRowNum.getItem() - 1, -2);
	}

	private XSSFRow fillTestingResult(
			CreationHelper helper,
			XSSFRow row,
			Wrapper<Integer> receivedCounter,
			int testsCounter,
			String originInboundMessageId,
			ReportEntryItem result,
			Wrapper<Integer> printedCounter,
			XSSFCellStyle linkStyle
	) {
		ReportEntryItem tempResult = result;
		// A lazy item is resolved through entryFetcher. A null result throws, and nothing catches
		// it, so the exception escapes build and no report is written.
		if (result instanceof LazyReceivedReportEntryItem) {
			tempResult = ((LazyReceivedReportEntryItem) result).getItem(entryFetcher);
			if (tempResult == null) {
				throw new CompareResultIsNotAvailableYetException(
						"Compare result for LazyReceivedReportEntryItem " + result.getTestRunResultId() + " is null!");
			}
		}
		boolean isUnexpectedResult = TestRunResultStatus.UNEXPECTED.equals(tempResult.getTestRunResultStatus());
		// Differences are printed only for SUCCESS and ERROR, and the later cast requires that an
		// item with either status is a ReceivedReportEntryItem.
		boolean isFillingDifferences = TestRunResultStatus.SUCCESS.equals(tempResult.getTestRunResultStatus()) || TestRunResultStatus.ERROR.equals(tempResult.getTestRunResultStatus());
		printedCounter.setItem(printedCounter.getItem() + 1);
		row.getCell(Column.NUMBER_OF_TEST.getIndex()).setCellValue(testsCounter);

		addLink(helper, row.getCell(Column.INBOUND_MSG_ID.getIndex()), originInboundMessageId,
				contextUrl + "#/message/" + originInboundMessageId, linkStyle);

		// The received column counts only within the current entry; for example, the second
		// received result of an entry shows 2, and an unreceived row keeps the template cell.
		if (tempResult.isReceived()) {
			receivedCounter.setItem(receivedCounter.getItem() + 1);
			row.getCell(Column.NUMBER_OF_RECEIVED.getIndex()).setCellValue(receivedCounter.getItem());
		}

		row.getCell(Column.MESSAGE_TITLE.getIndex()).setCellValue(
				getStringForWritingToCell(tempResult.getMessageTitle()));

		row.getCell(Column.STAGE.getIndex()).setCellValue(getStringForWritingToCell(tempResult.getStage().getTitle()));

		// UNEXPECTED results have no expected message, so the expected outbound link is left out
		// for them.
		if (!isUnexpectedResult) {
			addLink(helper, row.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.getIndex()),
					tempResult.getOriginMessageId(), contextUrl + "#/message/" + tempResult.getOriginMessageId(),
					linkStyle);
		}

		if (tempResult.isReceived()) {
			addLink(helper, row.getCell(Column.TESTED_OUTBOUND_MSG_ID.getIndex()),
					tempResult.getTestRunResultId(), contextUrl + "#/testing-result/" + tempResult.getTestRunResultId(),
					linkStyle);
		}

		Platform testSystemPlatform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();
		// On PRO, the external id becomes a link to the agent's message monitor, built from the
		// agent URL plus msgid. On other platforms it is written as plain text, and a blank id
		// leaves the cell untouched.
		if (StringUtils.isNotBlank(tempResult.getExternalMessageId()) && Platform.PRO.equals(testSystemPlatform)) {
			addLink(helper, row.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()),
					tempResult.getExternalMessageId(), testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect()
							+ "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid="
							+ tempResult.getExternalMessageId(),
					linkStyle);
		} else if (StringUtils.isNotBlank(tempResult.getExternalMessageId()) && !Platform.PRO.equals(testSystemPlatform)) {
			row.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()).setCellValue(
					getStringForWritingToCell(tempResult.getExternalMessageId()));
		}

		row.getCell(Column.MESSAGE.getIndex()).setCellValue(getStringForWritingToCell(tempResult.getMessage()));

		row.getCell(Column.PARTNER.getIndex()).setCellValue(getStringForWritingToCell(tempResult.getPartner()));

		// Unreceived items are always shown as NOT_RECEIVED, whatever status they carry.
		if (tempResult.isReceived()) {
			row.getCell(Column.STATUS.getIndex()).setCellValue(getStringForWritingToCell(tempResult.getTestRunResultStatus().name()));
		} else {
			row.getCell(Column.STATUS.getIndex()).setCellValue(getStringForWritingToCell(TestRunResultStatus.NOT_RECEIVED.name()));
		}

		if (isFillingDifferences) {
			printDifferences((ReceivedReportEntryItem) tempResult,
					row, Column.EXPECTED_DIFFERENCES.getIndex(), Column.ACTUAL_DIFFERENCES.getIndex(), Column.MSG_PROP_DIF.getIndex(), testRun.isHasConfidentialData());
		}
		return row;
	}

	/**
	 * Maps each report field to a zero-based column index in the details template row.
	 */
	private enum Column {

		NUMBER_OF_TEST(0), MESSAGE(1), PARTNER(2), INBOUND_MSG_ID(3), NUMBER_OF_RECEIVED(4),
		MESSAGE_TITLE(5), STAGE(6), EXPECTED_OUTBOUND_MSG_ID(7), TESTED_OUTBOUND_MSG_ID(8), EXTERNAL_TEST_MESSAGE_ID(9), STATUS(10),
		EXPECTED_DIFFERENCES(11), ACTUAL_DIFFERENCES(12), MSG_PROP_DIF(13);

		private int migrationIndex;

		Column(int migrationIndex) {
			this.migrationIndex = migrationIndex;
		}

		/**
		 * A value of -1 marks a column that is absent for the chosen type; getIndex throws for it
		 * rather than returning an invalid index.
		 */
		public int getIndex() {
			if (migrationIndex == -1) {
				throw new IllegalArgumentException("Current column doesn't exist for chosen type");
			}
			return migrationIndex;
		}
	}
}
