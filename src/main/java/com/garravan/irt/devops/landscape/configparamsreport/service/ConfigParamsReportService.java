/*
 * Builds a CSV report of iflow configuration parameters across the systems of a composite
 * landscape. createReport takes the iflows on the first source system and walks the landscapes in
 * order. Under LATEST_VERSION it resolves which iflow stands for each source iflow through
 * findIFlowsOnLandscapeSource, then reads the transport configurations and fills one ParameterRow
 * per iflow and parameter key. Finally it writes the header and rows with OpenCSV and returns
 * UTF-8 bytes. Rows stay keyed by the source iflow id throughout, so values from different
 * landscapes land on the same row even when iflow names differ.
 */
package com.garravan.irt.devops.landscape.configparamsreport.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.configparamsreport.dto.ConfigParamsReportCreationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * CSV report of the configuration parameters of the iflows of a composite landscape: one row per
 * iflow and parameter, one value column per system (the source of the first landscape, then the
 * target of each landscape). The values of each landscape come from the transport configuration
 * of the iflow on that landscape; password values are replaced by a stub.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConfigParamsReportService {

    /**
     * Fixed leading header columns; one column per system description follows them.
     */
    private static final String OBJECT_NAME_COLUMN = "IFlow name";
    private static final String PARAMETER_KEY_COLUMN = "Parameter key";
    private static final String PARAMETER_NAME_COLUMN = "Parameter name";

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Uses the yyyyMMdd-HHmmss pattern in the JVM default time zone. A new SimpleDateFormat is
     * built per call because that class is not thread-safe.
     */
    public String createCsvFileName() {
        return String.format("configuration-parameters-report-%s.csv", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
    }

    /**
     * The iflows are the alive iflows of the first source system, narrowed to the requested groups
     * when there are any. In a chain, the iflow of a later landscape is the one named as the
     * previous landscape's technical name rule maps it; with locked versions every landscape
     * starts from the source iflow.
     */
    public byte[] createReport(ConfigParamsReportCreationRequest request, String organizationId, boolean batchMode) {
        log.debug("#createReport: request={}, organizationId={}, batchMode={}", request, organizationId, batchMode);
        // Checked before any lookup, so a blank id fails with an ApplicationException instead of a
        // search by a blank id.
        if (StringUtils.isBlank(request.getCompositeLandscapeId())) {
            throw new ApplicationException("Composite landscape id must be defined");
        }
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(request.getCompositeLandscapeId(), organizationId, batchMode);
        List<Landscape> landscapes = compositeLandscape.getLandscapes();

        // Index 0 is the first landscape's source system and index i+1 is the first target of
        // landscape i. E.g. landscapes A->B and B->C give columns A, B, C; the source of a later
        // landscape gets no column of its own.
        List<LandscapeItem> columns = new ArrayList<>();
        columns.add(compositeLandscape.getFirstLandscape().getSourceLandscapeItem());
        landscapes.forEach(landscape -> columns.add(landscape.getFirstTargetLandscapeItem()));

        // Only the first source system's agent is searched, and a null group list means no group
        // filter. Sorting by name fixes the row order of the report.
        List<TrackedObject> sourceIFlows = searchIFlows(
            compositeLandscape.getFirstLandscape().getSourceLandscapeItem().getAgentId(),
            null,
            CollectionUtils.isEmpty(request.getTrackedObjectGroupIds()) ? null : request.getTrackedObjectGroupIds(),
            organizationId,
            batchMode
        ).stream().sorted(Comparator.comparing(TrackedObject::getName)).toList();

        // source iflow id -> parameter key -> row values (name + one value per column)
        Map<String, Map<String, ParameterRow>> rowsByIFlow = new LinkedHashMap<>();
        // Pre-creates an empty parameter map for every source iflow, so later lookups by source id
        // never return null. Iflows that get no parameters produce no rows.
        sourceIFlows.forEach(iflow -> rowsByIFlow.put(iflow.getId(), new LinkedHashMap<>()));

        // Starts as identity, since on the first landscape each source iflow stands for itself. It
        // is replaced per landscape only under LATEST_VERSION; otherwise every landscape looks up
        // the source iflow's configuration.
        Map<String, TrackedObject> sourceIFlowIdToLandscapeIFlow = sourceIFlows.stream()
            .collect(Collectors.toMap(TrackedObject::getId, Function.identity()));
        for (int landscapeIndex = 0; landscapeIndex < landscapes.size(); landscapeIndex++) {
            Landscape landscape = landscapes.get(landscapeIndex);
            // Skipped for index 0 because the source iflows already sit on that landscape's source
            // system. Each later step maps from the previous landscape's result, so an iflow lost
            // at one step has no values in any later column.
            if (landscapeIndex > 0 && compositeLandscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION) {
                sourceIFlowIdToLandscapeIFlow = findIFlowsOnLandscapeSource(landscapes.get(landscapeIndex - 1), landscape, sourceIFlowIdToLandscapeIFlow, organizationId, batchMode);
            }
            // Configurations are keyed by the landscape iflow id, not the source id, which is why
            // the loop below looks them up by the entry value.
            Map<String, Optional<TransportConfiguration>> configurations = transportConfigurationSimpleService.getTransportConfigurations(
                landscape.getId(), new ArrayList<>(sourceIFlowIdToLandscapeIFlow.values())
            );
            LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
            LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
            for (Map.Entry<String, TrackedObject> entry : sourceIFlowIdToLandscapeIFlow.entrySet()) {
                // getOrDefault covers iflows the service returned no entry for. Those iflows, and
                // configurations without data, leave their cells null.
                Optional<TransportConfiguration> configuration = configurations.getOrDefault(entry.getValue().getId(), Optional.empty());
                if (configuration.isEmpty() || configuration.get().getTransportConfigurationData() == null) {
                    continue;
                }
                for (TransportConfigurationParameterData parameter : configuration.get().getTransportConfigurationData().getAllParameters()) {
                    // Parameters without metadata have no key to file them under, so they are
                    // skipped.
                    if (parameter.getTransportConfigurationParameterMetadata() == null) {
                        continue;
                    }
                    // The parameter name is taken from the first landscape that reports the key;
                    // later landscapes only fill their own value cell. Keys keep first-seen order.
                    ParameterRow row = rowsByIFlow.get(entry.getKey()).computeIfAbsent(
                        parameter.getTransportConfigurationParameterMetadata().getParameterKey(),
                        key -> new ParameterRow(parameter.getTransportConfigurationParameterMetadata().getParameterName(), new String[columns.size()])
                    );
                    boolean password = isPassword(parameter);
                    // The source column is filled only from the first landscape, because the
                    // source of a later landscape is the target already covered by an earlier
                    // column.
                    if (landscapeIndex == 0) {
                        row.values()[0] = maskIfPassword(parameter.getLandscapeItemIdToValue().get(sourceItem.getId()), password);
                    }
                    // The first target's value goes to column landscapeIndex + 1, e.g. landscape 1
                    // fills column 2.
                    row.values()[landscapeIndex + 1] = maskIfPassword(parameter.getLandscapeItemIdToValue().get(targetItem.getId()), password);
                }
            }
        }

        StringWriter stringWriter = new StringWriter();
        // try-with-resources closes the writer after all lines are written. An IOException from
        // OpenCSV is rethrown unchecked.
        try (CSVWriter csvWriter = new CSVWriter(stringWriter)) {
            List<String> header = new ArrayList<>(List.of(OBJECT_NAME_COLUMN, PARAMETER_KEY_COLUMN, PARAMETER_NAME_COLUMN));
            columns.forEach(landscapeItem -> header.add(landscapeItem.getSystemDescription()));
            csvWriter.writeNext(header.toArray(String[]::new));
            for (TrackedObject sourceIFlow : sourceIFlows) {
                for (Map.Entry<String, ParameterRow> parameterEntry : rowsByIFlow.get(sourceIFlow.getId()).entrySet()) {
                    // A null parameter name becomes an empty string, while null value cells are
                    // handed to CSVWriter as null.
                    List<String> line = new ArrayList<>(List.of(sourceIFlow.getName(), parameterEntry.getKey(), StringUtils.defaultString(parameterEntry.getValue().name())));
                    Collections.addAll(line, parameterEntry.getValue().values());
                    csvWriter.writeNext(line.toArray(String[]::new));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The buffered CSV text is encoded as UTF-8 without a byte order mark.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The iflows on the source system of the landscape named as the previous landscape maps the
     * names of its iflows; iflows without counterpart are left out.
     */
    private Map<String, TrackedObject> findIFlowsOnLandscapeSource(
        Landscape previousLandscape,
        Landscape landscape,
        Map<String, TrackedObject> sourceIFlowIdToPreviousIFlow,
        String organizationId,
        boolean batchMode
    ) {
        // Maps every source iflow to its target technical name under the previous landscape's
        // common name mapping rules. Source-iflow order is kept.
        Map<String, String> sourceIFlowIdToName = new LinkedHashMap<>();
        sourceIFlowIdToPreviousIFlow.forEach((sourceIFlowId, previousIFlow) -> sourceIFlowIdToName.put(
            sourceIFlowId,
            previousLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                .getTargetTechnicalName(previousIFlow.getName(), null, TrackedObjectType.CPI_IFLOW)
        ));
        // Skips the search when there is nothing to map. On duplicate names the first found iflow
        // wins instead of toMap throwing.
        Map<String, TrackedObject> nameToIFlow = sourceIFlowIdToName.isEmpty()
            ? Map.of()
            : searchIFlows(landscape.getSourceLandscapeItem().getAgentId(), new ArrayList<>(sourceIFlowIdToName.values()), null, organizationId, batchMode)
                .stream()
                .collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
        // Iflows whose mapped name has no match on this source system are dropped, so they have no
        // values for this or any later landscape.
        Map<String, TrackedObject> sourceIFlowIdToIFlow = new LinkedHashMap<>();
        sourceIFlowIdToName.forEach((sourceIFlowId, name) -> {
            if (nameToIFlow.containsKey(name)) {
                sourceIFlowIdToIFlow.put(sourceIFlowId, nameToIFlow.get(name));
            }
        });
        return sourceIFlowIdToIFlow;
    }

    /**
     * Searches only alive actual versions of CPI iflows on the given agent. Callers pass null
     * names or group ids where they want no such filter.
     */
    private List<TrackedObject> searchIFlows(String agentId, List<String> names, List<String> groupIds, String organizationId, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .objectNames(names)
                .groupIds(groupIds)
                .useAliveActualVersion()
                .build(),
            batchMode
        );
    }

    /**
     * CPI iflow metadata is judged by its data type and any other metadata by the parameter name;
     * both match "password" ignoring case. E.g. a non-CPI parameter named DbPassword is masked.
     */
    private static boolean isPassword(TransportConfigurationParameterData parameter) {
        if (parameter.getTransportConfigurationParameterMetadata() instanceof CpiIflowTransportConfigurationParameterMetadata cpiMetadata) {
            return StringUtils.containsIgnoreCase(cpiMetadata.getDataType(), "password");
        }
        return StringUtils.containsIgnoreCase(parameter.getTransportConfigurationParameterMetadata().getParameterName(), "password");
    }

    /**
     * Null or empty values are kept as they are, so an unset password cell stays blank rather than
     * showing the stub.
     */
    private static String maskIfPassword(String value, boolean password) {
        return password && StringUtils.isNotEmpty(value) ? TransportConfigurationSimpleService.PASSWORD_STUB : value;
    }

    /**
     * values holds one slot per report column; slots for systems without a value stay null.
     */
    private record ParameterRow(String name, String[] values) {
    }
}
