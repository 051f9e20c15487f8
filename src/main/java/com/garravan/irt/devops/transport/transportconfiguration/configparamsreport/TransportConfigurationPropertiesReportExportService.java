/*
 * Builds a CSV report of the transport configuration parameters of a transport's source tracked
 * objects. The landscape items fix the value columns, and the simple service supplies each
 * object's configuration, falling back to its object group. Each parameter becomes one row with
 * its value per landscape item. Password values become the stub, so a report fed back to the batch
 * update leaves them unchanged. Objects without a configuration produce no rows.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * CSV report of the transport configuration parameters of the objects of a transport: one row per
 * parameter, one value column per landscape item. The same layout is read back by the batch
 * update.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationPropertiesReportExportService {

    /**
     * These titles and FIRST_VALUE_COLUMN must stay aligned with the request parser, which reads
     * by position: 0 id, 1 name, 3 key, 4 parameter name, and values from 5.
     */
    public static final String TRACKED_OBJECT_ID_COLUMN = "Tracked object id";
    public static final String OBJECT_NAME_COLUMN = "Object name";
    public static final String OBJECT_TYPE_COLUMN = "Object type";
    public static final String PARAMETER_KEY_COLUMN = "Parameter key";
    public static final String PARAMETER_NAME_COLUMN = "Parameter name";
    public static final int FIRST_VALUE_COLUMN = 5;

    private final TransportSearchService transportSearchService;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    public byte[] exportToCsv(String transportTechnicalId, String organizationId) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);
        // This list fixes the column order, and the same order is used for the header and every
        // row so that cells line up.
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        Map<String, Optional<TransportConfiguration>> configurations =
            transportConfigurationSimpleService.getTransportConfigurations(transport.getLandscapeId(), sourceTrackedObjects);

        StringWriter stringWriter = new StringWriter();
        // Try-with-resources closes the writer, pushing all rows into the StringWriter before it
        // is read at the end.
        try (CSVWriter csvWriter = new CSVWriter(stringWriter)) {
            List<String> header = new ArrayList<>(List.of(TRACKED_OBJECT_ID_COLUMN, OBJECT_NAME_COLUMN, OBJECT_TYPE_COLUMN, PARAMETER_KEY_COLUMN, PARAMETER_NAME_COLUMN));
            landscapeItems.forEach(landscapeItem -> header.add(buildLandscapeItemColumnName(landscapeItem)));
            csvWriter.writeNext(header.toArray(String[]::new));

            for (TrackedObject trackedObject : sourceTrackedObjects) {
                // getOrDefault guards against objects missing from the map. Objects without a
                // configuration or its data are left out of the report.
                Optional<TransportConfiguration> transportConfiguration = configurations.getOrDefault(trackedObject.getId(), Optional.empty());
                if (transportConfiguration.isEmpty() || transportConfiguration.get().getTransportConfigurationData() == null) {
                    continue;
                }
                for (TransportConfigurationParameterData parameter : transportConfiguration.get().getTransportConfigurationData().getAllParameters()) {
                    TransportConfigurationParameterMetadata metadata = parameter.getTransportConfigurationParameterMetadata();
                    // The metadata check comes first because isPassword reads metadata without a
                    // null check. Rows without metadata get empty key and name cells.
                    boolean password = metadata != null && isPassword(parameter);
                    List<String> row = new ArrayList<>(List.of(
                        trackedObject.getId(),
                        trackedObject.getName(),
                        String.valueOf(trackedObject.getObjectType()),
                        metadata != null ? metadata.getParameterKey() : "",
                        metadata != null ? metadata.getParameterName() : ""
                    ));
                    for (LandscapeItem landscapeItem : landscapeItems) {
                        String value = parameter.getLandscapeItemIdToValue().get(landscapeItem.getId());
                        // Null or empty password values are written as they are, so unset
                        // passwords stay visible. All others become the stub, which the batch
                        // update ignores.
                        row.add(password && value != null && !value.isEmpty() ? TransportConfigurationSimpleService.PASSWORD_STUB : value);
                    }
                    csvWriter.writeNext(row.toArray(String[]::new));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Encoded as UTF-8, the charset the batch update request reads with.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Example: "QAS system (8f1c...)"; the id in the last brackets identifies the column.
     */
    public static String buildLandscapeItemColumnName(LandscapeItem landscapeItem) {
        return String.format("%s (%s)", landscapeItem.getSystemDescription(), landscapeItem.getId());
    }

    /**
     * Same rule as the simple service's password check: CPI iFlow parameters by data type and all
     * others by name, case-insensitively.
     */
    private static boolean isPassword(TransportConfigurationParameterData parameter) {
        String name = parameter.getTransportConfigurationParameterMetadata().getParameterName();
        return parameter.getTransportConfigurationParameterMetadata() instanceof com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata cpi
            ? org.apache.commons.lang3.StringUtils.containsIgnoreCase(cpi.getDataType(), "password")
            : org.apache.commons.lang3.StringUtils.containsIgnoreCase(name, "password");
    }
}
