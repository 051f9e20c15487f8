/*
 * Parses three kinds of semicolon-separated consolidated report text into item lists, and merges
 * item lists by key. Each parser skips two leading lines and requires a fixed number of fields per
 * record. Any problem, such as a bad number, an unknown enum name or a wrong field count, becomes
 * an ApplicationException that aborts the whole parse; an unreadable report date is the one
 * exception. The merge methods fold items sharing a key into the first one seen, summing counts
 * and uniting sets, so lists parsed from several inputs can be combined into one.
 */
package com.garravan.irt.testing.testcase.report;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.testing.testcase.report.dto.ConsolidatedDiffReportItem;
import com.garravan.irt.testing.testcase.report.dto.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.testing.testcase.report.dto.ConsolidatedTestRunMetaDataReportItem;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Slf4j
public class ConsolidatedTestRunMetaDataReportItemParser {

    /**
     * Builds one metadata item per record of 16 fields in a fixed column order; input with no
     * records beyond the two skipped lines yields an empty list.
     */
    public static List<ConsolidatedTestRunMetaDataReportItem> getConsolidatedTestRunMetaDataReportItemsFromFile(String file) {
        List<ConsolidatedTestRunMetaDataReportItem> consolidatedTestRunMetaDataReportItems = new ArrayList<>();
        CSVReader reader = null;
        // The pattern reads day, month and four-digit year followed by a 12-hour time with an
        // AM/PM marker.
        FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");

        try {
            // Records are split on ';' and the first two lines are skipped without checking their
            // content.
            reader = new CSVReaderBuilder(new StringReader(file))
                    .withSkipLines(2)
                    .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                    .build();
            String[] values;
            while ((values = reader.readNext()) != null) {
                // A record with any other field count is rejected; the exception thrown here is
                // caught by the outer catch and wrapped again, so it reaches the caller as the
                // cause.
                if (values.length != 16) {
                    log.error(String.format("Wrong format of test run meta data report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of test run meta data report line, values: %s", StringUtils.join(values, ';')));
                }
                ConsolidatedTestRunMetaDataReportItem consolidatedTestRunMetaDataReportItem = new ConsolidatedTestRunMetaDataReportItem(values[0]);
                // An unparseable date only logs a warning and leaves the date null, unlike every
                // other column, where a bad value aborts the parse.
                try {
                    consolidatedTestRunMetaDataReportItem.setReportDate(dateFormat.parse(values[1]));
                } catch (ParseException ex) {
                    log.warn("Error occurred while parsing report date:" + ex.getMessage(), ex);
                    consolidatedTestRunMetaDataReportItem.setReportDate(null);
                }
                consolidatedTestRunMetaDataReportItem.setRunBy(values[2]);
                // valueOf needs the exact constant name and throws for anything else, which fails
                // the whole input.
                consolidatedTestRunMetaDataReportItem.setTestCaseType(TestCaseType.valueOf(values[3]));
                consolidatedTestRunMetaDataReportItem.setDuration(Integer.parseInt(values[4]));
                consolidatedTestRunMetaDataReportItem.setItemIgnoreList(new ArrayList<>());
                // StringUtils.split drops empty tokens and each token is trimmed, so " x , y,,z"
                // gives x, y and z, and an empty column gives an empty list.
                String[] strings = StringUtils.split(values[5], ",");
                for (String str : strings) {
                    consolidatedTestRunMetaDataReportItem.getItemIgnoreList().add(StringUtils.trim(str));
                }
                // Same rule as the ignore list: comma-separated, trimmed, empty tokens dropped.
                consolidatedTestRunMetaDataReportItem.setMessagePropertiesIgnoreExpressions(new ArrayList<>());
                strings = StringUtils.split(values[6], ",");
                for (String str : strings) {
                    consolidatedTestRunMetaDataReportItem.getMessagePropertiesIgnoreExpressions().add(StringUtils.trim(str));
                }
                consolidatedTestRunMetaDataReportItem.setMessage(values[7]);
                consolidatedTestRunMetaDataReportItem.setPartner(values[8]);
                consolidatedTestRunMetaDataReportItem.setStatus(TestRunStatus.valueOf(values[9]));
                // Columns 10 to 15 hold the total, successful, failed, not received, unexpected
                // and not compared counts, each parsed as an int.
                consolidatedTestRunMetaDataReportItem.setTotalTestedMessagesCount(Integer.parseInt(values[10]));
                consolidatedTestRunMetaDataReportItem.setSuccessfulMessagesCount(Integer.parseInt(values[11]));
                consolidatedTestRunMetaDataReportItem.setFailedMessagesCount(Integer.parseInt(values[12]));
                consolidatedTestRunMetaDataReportItem.setNotReceivedMessagesCount(Integer.parseInt(values[13]));
                consolidatedTestRunMetaDataReportItem.setUnexpectedMessagesCount(Integer.parseInt(values[14]));
                consolidatedTestRunMetaDataReportItem.setNotComparedMessagesCount(Integer.parseInt(values[15]));
                consolidatedTestRunMetaDataReportItems.add(consolidatedTestRunMetaDataReportItem);
            }
        } catch (Exception ex) {
            // Both the field-count exception and every other Exception raised while reading end
            // here, so the caller gets an ApplicationException whose message names the metadata
            // report.
            log.error(String.format("Error occurred while parsing test run metadata report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing test run metadata report: %s", ex.getMessage()), ex);
        } finally {
            // closeQuietly ignores close errors and does nothing for a null reader.
            IOUtils.closeQuietly(reader);
        }
        return consolidatedTestRunMetaDataReportItems;
    }

    /**
     * Parses records of exactly 8 fields: the first two form the key and the remaining six are int
     * counts passed to the constructor in column order.
     */
    public static List<ConsolidatedProcessedMessagesReportItem> getConsolidatedProcessedMessagesReportItemsFromFile(String file) {
        List<ConsolidatedProcessedMessagesReportItem> consolidatedProcessedMessagesReportItems = new ArrayList<>();
        CSVReader reader = null;

        try {
            reader = new CSVReaderBuilder(new StringReader(file))
                    .withSkipLines(2)
                    .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                    .build();

            String[] values;
            while ((values = reader.readNext()) != null) {
                if (values.length != 8) {
                    log.error(String.format("Wrong format of processed messages report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of processed messages report line, values: %s", StringUtils.join(values, ';')));
                }
                // Records with equal keys are kept as separate items here;
                // mergeProcessedMessagesReportItems combines them.
                ConsolidatedProcessedMessagesReportItem.Key key = new ConsolidatedProcessedMessagesReportItem.Key(values[0], values[1]);
                ConsolidatedProcessedMessagesReportItem consolidatedProcessedMessagesReportItem =
                        new ConsolidatedProcessedMessagesReportItem(key,
                                Integer.parseInt(values[2]),
                                Integer.parseInt(values[3]),
                                Integer.parseInt(values[4]),
                                Integer.parseInt(values[5]),
                                Integer.parseInt(values[6]),
                                Integer.parseInt(values[7])
                        );
                consolidatedProcessedMessagesReportItems.add(consolidatedProcessedMessagesReportItem);
            }
        } catch (Exception ex) {
            log.error(String.format("Error occurred while parsing processed messages report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing processed messages report: %s", ex.getMessage()), ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return consolidatedProcessedMessagesReportItems;
    }

    /**
     * Parses records of exactly 8 fields: columns 0 to 4 form the key, column 5 the affected test
     * suite titles, column 6 the affected messages count as a long and column 7 the related test
     * runs.
     */
    public static List<ConsolidatedDiffReportItem> getConsolidatedDiffReportItemsFromFile(String file) {
        List<ConsolidatedDiffReportItem> consolidatedDiffReportItems = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReaderBuilder(new StringReader(file))
                    .withSkipLines(2)
                    .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                    .build();

            String[] values;
            while ((values = reader.readNext()) != null) {
                if (values.length != 8) {
                    log.error(String.format("Wrong format of diff report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of diff report line, values: %s", StringUtils.join(values, ';')));
                }
                ConsolidatedDiffReportItem.Key key = new ConsolidatedDiffReportItem.Key(values[0], values[1], values[2], values[3], values[4]);
                // Titles go into a set, so duplicates collapse: "s1, s1 ,s2" yields {s1, s2}.
                Set<String> affectedTestSuiteTitles = new HashSet<>();
                String[] strings = StringUtils.split(values[5], ",");
                for (String str : strings) {
                    affectedTestSuiteTitles.add(StringUtils.trim(str));
                }
                Set<String> relatedTestRuns = new HashSet<>();
                // Related runs use the same comma split, trimming and deduplication as the titles.
                strings = StringUtils.split(values[7], ",");
                for (String str : strings) {
                    relatedTestRuns.add(StringUtils.trim(str));
                }
                ConsolidatedDiffReportItem consolidatedDiffReportItem = new ConsolidatedDiffReportItem(key, affectedTestSuiteTitles, relatedTestRuns, Long.parseLong(values[6]));
                consolidatedDiffReportItems.add(consolidatedDiffReportItem);
            }
        } catch (Exception ex) {
            log.error(String.format("Error occurred while parsing diff report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing diff report: %s", ex.getMessage()), ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return consolidatedDiffReportItems;
    }

    /**
     * Groups items by key equality: the first item seen for a key stays in the map and later ones
     * are folded into it, so the caller's first item is modified in place. For example, two items
     * with counts 3 and 4 and titles {A} and {A, B} become one item with count 7 and titles {A,
     * B}. The result follows the map's iteration order, not the input order.
     */
    public static List<ConsolidatedDiffReportItem> mergeDiffReportItems(List<ConsolidatedDiffReportItem> reportItems) {
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = new HashMap<>();
        for (ConsolidatedDiffReportItem reportItem : reportItems) {
            if (!diffReportItems.containsKey(reportItem.getKey())) {
                diffReportItems.put(reportItem.getKey(), reportItem);
            } else {
                ConsolidatedDiffReportItem existentReportItem = diffReportItems.get(reportItem.getKey());
                // Relies on the first item's sets accepting additions, as the HashSets built by
                // the parser do.
                existentReportItem.getAffectedTestSuiteTitles().addAll(reportItem.getAffectedTestSuiteTitles());
                existentReportItem.getRelatedTestRuns().addAll(reportItem.getRelatedTestRuns());
                existentReportItem.setAffectedMessagesCount(existentReportItem.getAffectedMessagesCount() + reportItem.getAffectedMessagesCount());
            }
        }
        return new ArrayList<>(diffReportItems.values());
    }

    /**
     * Same folding as the diff merge, but with six counters summed field by field; for example,
     * inbound counts 10 and 5 become 15. An empty input gives an empty list.
     */
    public static List<ConsolidatedProcessedMessagesReportItem> mergeProcessedMessagesReportItems(List<ConsolidatedProcessedMessagesReportItem> reportItems) {
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new HashMap<>();
        for (ConsolidatedProcessedMessagesReportItem reportItem : reportItems) {
            if (!processedMessagesReportItems.containsKey(reportItem.getKey())) {
                processedMessagesReportItems.put(reportItem.getKey(), reportItem);
            } else {
                ConsolidatedProcessedMessagesReportItem existentReportItem = processedMessagesReportItems.get(reportItem.getKey());
                existentReportItem.setCountOfProcessedInboundMessages(
                        existentReportItem.getCountOfProcessedInboundMessages() + reportItem.getCountOfProcessedInboundMessages()
                );
                existentReportItem.setCountOfResultsWhichComparedWithErrorStatus(
                        existentReportItem.getCountOfResultsWhichComparedWithErrorStatus() + reportItem.getCountOfResultsWhichComparedWithErrorStatus()
                );
                existentReportItem.setCountOfResultsWhichComparedWithSuccessStatus(
                        existentReportItem.getCountOfResultsWhichComparedWithSuccessStatus() + reportItem.getCountOfResultsWhichComparedWithSuccessStatus()
                );
                existentReportItem.setCountOfResultsWithUnexpectedStatus(
                        existentReportItem.getCountOfResultsWithUnexpectedStatus() + reportItem.getCountOfResultsWithUnexpectedStatus()
                );
                existentReportItem.setCountOfResultsWithNotComparedStatus(
                        existentReportItem.getCountOfResultsWithNotComparedStatus() + reportItem.getCountOfResultsWithNotComparedStatus()
                );
                existentReportItem.setCountOfResultsWithNotReceivedStatus(
                        existentReportItem.getCountOfResultsWithNotReceivedStatus() + reportItem.getCountOfResultsWithNotReceivedStatus()
                );
            }
        }
        // Returns a new list, so changes to it do not affect the map; the items in it are the
        // merged first-seen originals.
        return new ArrayList<>(processedMessagesReportItems.values());
    }
}
