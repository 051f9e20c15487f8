/*
 * Resolves a transport item to its old and new tracked object ids through CpiTransportService,
 * rejects items that had no object on the target before, and then dispatches on the request's
 * ComparisonMode. Both diff modes run the same simplified iFlow payload comparison, and the viewer
 * mode only filters that output afterwards. The message mapping mode reads both archives instead
 * and compares their entries byte for byte, without calling the diff engine.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.testing.testcase.result.comparison.TrackedObjectsComparisonService;
import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Compares the transported version of an object with the version it replaces on the target.
 * PAYLOAD_DIFF gives the diff report of the simplified iFlow payloads, BPMN_VIEWER_DIFF the same
 * report limited to the chosen iFlow elements, and MESSAGE_MAPPING_DIFF a CSV report (file name,
 * content) of the message mappings that were added, removed or changed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportItemComparisonService {

    /**
     * An entry appears in the report only when its name ends with this suffix, and the check is
     * case-sensitive.
     */
    private static final String MESSAGE_MAPPING_EXTENSION = ".mmap";

    private final CpiTransportService cpiTransportService;
    private final TrackedObjectsComparisonService trackedObjectsComparisonService;

    /**
     * The return type is Object because it depends on the mode: a DiffReport for the two diff
     * modes, and a pair of file name and CSV stream for message mappings.
     */
    public Object compareObjects(CompareObjectsRequest compareObjectsRequest, String organizationId) {
        Pair<String, String> oldAndNew = cpiTransportService.resolveOldAndNewTrackedObjectIds(compareObjectsRequest.getTransportItemId(), organizationId);
        if (oldAndNew.getLeft() == null) {
            throw new ApplicationException("The object didn't exist on the target system before the import, there is nothing to compare with");
        }
        // The switch covers every enum constant, so a new ComparisonMode constant will not compile
        // without a case here, and a null mode throws NullPointerException.
        return switch (compareObjectsRequest.getComparisonMode()) {
            case PAYLOAD_DIFF -> comparePayloads(oldAndNew, organizationId);
            case BPMN_VIEWER_DIFF -> filterByElementNames(comparePayloads(oldAndNew, organizationId), compareObjectsRequest);
            case MESSAGE_MAPPING_DIFF -> buildMessageMappingsReport(oldAndNew, organizationId, compareObjectsRequest.getTransportItemId());
        };
    }

    private DiffReport comparePayloads(Pair<String, String> oldAndNew, String organizationId) {
        try {
            return trackedObjectsComparisonService.compareSimplifiedIFlowPayloadVersions(oldAndNew.getLeft(), oldAndNew.getRight(), false, organizationId);
        } catch (IOException ex) {
            // Wrapping keeps the checked IOException out of the signature of compareObjects.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Keeps the difference pairs whose lines belong to one of the requested elements.
     */
    private DiffReport filterByElementNames(DiffReport diffReport, CompareObjectsRequest compareObjectsRequest) {
        // A null or empty element set turns filtering off and returns the report as it came.
        if (CollectionUtils.isEmpty(compareObjectsRequest.getElementNames())) {
            return diffReport;
        }
        List<List<DiffLine>> oldDifferences = new ArrayList<>();
        List<List<DiffLine>> newDifferences = new ArrayList<>();
        // Old and new lists are treated as parallel, with block i of one paired with block i of
        // the other. The shorter list is padded with empty blocks, so 3 old and 2 new blocks give
        // 3 pairs, the last with an empty new side.
        int pairs = Math.max(diffReport.getOldVersionDifferences().size(), diffReport.getNewVersionDifferences().size());
        for (int i = 0; i < pairs; i++) {
            List<DiffLine> oldBlock = i < diffReport.getOldVersionDifferences().size() ? diffReport.getOldVersionDifferences().get(i) : new ArrayList<>();
            List<DiffLine> newBlock = i < diffReport.getNewVersionDifferences().size() ? diffReport.getNewVersionDifferences().get(i) : new ArrayList<>();
            // Both sides of a pair are kept or dropped together, so the filtered lists stay
            // aligned.
            boolean relevant = oldBlock.stream().anyMatch(line -> compareObjectsRequest.getElementNames().contains(line.getElementName()))
                || newBlock.stream().anyMatch(line -> compareObjectsRequest.getElementNames().contains(line.getElementName()));
            if (relevant) {
                oldDifferences.add(oldBlock);
                newDifferences.add(newBlock);
            }
        }
        // The third argument is true only if at least one pair survived the filter; file type and
        // element name are taken from the unfiltered report.
        return new DiffReport(diffReport.getFileType(), diffReport.getElementName(), !oldDifferences.isEmpty(), oldDifferences, newDifferences);
    }

    private MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReport(Pair<String, String> oldAndNew, String organizationId, String transportItemId) {
        Map<String, byte[]> oldEntries = cpiTransportService.readArchiveEntries(oldAndNew.getLeft(), organizationId);
        Map<String, byte[]> newEntries = cpiTransportService.readArchiveEntries(oldAndNew.getRight(), organizationId);
        // The TreeSet merges the names from both archives without duplicates and sorts them, so
        // each mapping gets one row, in name order.
        TreeSet<String> mappingFiles = new TreeSet<>();
        oldEntries.keySet().stream().filter(name -> name.endsWith(MESSAGE_MAPPING_EXTENSION)).forEach(mappingFiles::add);
        newEntries.keySet().stream().filter(name -> name.endsWith(MESSAGE_MAPPING_EXTENSION)).forEach(mappingFiles::add);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the writer flushes the buffered CSV into outputStream. Closing a
        // ByteArrayOutputStream has no effect, so its bytes can still be read after the block.
        try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            csvWriter.writeNext(new String[]{"Message mapping", "Change"});
            for (String mappingFile : mappingFiles) {
                byte[] oldContent = oldEntries.get(mappingFile);
                byte[] newContent = newEntries.get(mappingFile);
                String change;
                // An entry missing from the old archive is ADDED and one missing from the new
                // archive is DELETED. An entry present in both is UNCHANGED when the bytes are
                // equal and CHANGED when any byte differs.
                if (oldContent == null) {
                    change = "ADDED";
                } else if (newContent == null) {
                    change = "DELETED";
                } else {
                    change = Arrays.equals(oldContent, newContent) ? "UNCHANGED" : "CHANGED";
                }
                csvWriter.writeNext(new String[]{mappingFile, change});
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // For example, item id abc gives the file name message-mappings-diff-report_abc.csv.
        return MutablePair.of(String.format("message-mappings-diff-report_%s.csv", transportItemId), outputStream);
    }
}
