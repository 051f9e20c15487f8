/*
 * Fetches message-statistics data from an HTTP servlet at a fixed path on a host given by
 * ConnectionProperties, and maps the XML replies into the dto classes. Each public method puts its
 * query parameters in a map. sendRequest then builds the URI, adds a Basic Authorization header,
 * runs a GET with a client made for that one call, and returns the body only for status 200. The
 * static parse methods read the body with one shared XmlMapper into untyped maps and walk known
 * element names, rethrowing any exception as ProApiException.
 */
package com.garravan.irt.pro.messagestatistics;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.utils.HttpClientUtils;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.irt.pro.messagestatistics.dto.ResultMetadata;
import com.garravan.irt.pro.messagestatistics.dto.TimeIntervalData;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Holds no per-request state, so one instance can serve calls to different hosts; each call names
 * its target through its ConnectionProperties.
 */
@Slf4j
public class MessageStatisticsQueryClient {
    private final HttpClientsFactory httpClientsFactory;
    private static final String MESSAGE_STATISTICS_OVERVIEW_PATH = "/mdt/messageoverviewqueryservlet";
    /**
     * Shared by every static parse method; it is never reconfigured after creation, and Jackson
     * mappers may be shared across threads once configured.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    /**
     * Handed to the factory on every request, so each new client gets the same TLS setup.
     */
    private final TlsSocketStrategy tlsSocketStrategy;

    public MessageStatisticsQueryClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory, TlsSocketStrategy tlsSocketStrategy) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * Sends the five arguments as query parameters of the same names, except timeIntervalView,
     * which goes out as view. Returns the parsed result metadata together with the table data.
     */
    public MessageStatisticsQueryResults getMessageStatisticsQueryResults(
        ConnectionProperties connectionProperties,
        String component,
        String timeIntervalView,
        String begin,
        String end,
        String detailedStatus
    ) throws IOException, URISyntaxException {
        log.debug("#getMessageStatisticsQueryResults: component={}, view={}, begin={}, end={}, detailedStatus={}, properties={}",
            component, timeIntervalView, begin, end, detailedStatus, connectionProperties);
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", timeIntervalView);
        params.put("begin", begin);
        params.put("end", end);
        params.put("detailedStatus", detailedStatus);
        String responseString = sendRequest(connectionProperties, params);
        return parseResultsFromResponse(responseString);
    }

    /**
     * Sends no query parameters and searches the reply for a component whose name starts with
     * "af", giving null when there is none.
     */
    public String getPiComponent(ConnectionProperties connectionProperties) throws IOException, URISyntaxException {
        log.debug("#getPiComponent: properties={}", connectionProperties);
        String responseString = sendRequest(connectionProperties, new HashMap<>());
        return parsePiComponentFromResponse(responseString);
    }

    /**
     * Returns the Interval maps of every MONTHLY period in reply order and drops other period
     * types.
     */
    public TimeIntervalData getMonthlyTimeIntervals(
        ConnectionProperties connectionProperties,
        String component,
        String view
    ) throws IOException, URISyntaxException {
        log.debug("#getMonthlyTimeIntervals: component={}, view={}, properties={}", component, view, connectionProperties);
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", view);
        String responseString = sendRequest(connectionProperties, params);
        return parseMonthlyIntervalsFromResponse(responseString);
    }

    private String sendRequest(ConnectionProperties connectionProperties, Map<String, String> params) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme(connectionProperties.getProtocol().toLowerCase());
        uriBuilder.setHost(connectionProperties.getHost());
        uriBuilder.setPort(Integer.parseInt(connectionProperties.getPort()));
        uriBuilder.setPath(MESSAGE_STATISTICS_OVERVIEW_PATH);
        // Parameters are appended in HashMap iteration order, so their order in the query string
        // is not fixed; URIBuilder encodes each name and value.
        params.forEach(uriBuilder::addParameter);

        // A new client is made per request, and the finally block closes it even when building the
        // URI, executing or the status check throws.
        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
        try {
            URI uri = uriBuilder.build();

            HttpGet httpGet = new HttpGet(uri.toString());
            addAuthHeader(connectionProperties, httpGet);

            // With the response-handler form, the client consumes and releases the response itself
            // once the handler returns or throws.
            return httpClient.execute(
                httpGet,
                response -> {
                    // The body is read before the status check, so a failing status can still
                    // report the server's text in the exception message.
                    final String stringContent = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    if (response.getCode() != HttpStatus.SC_OK /* 200 */) {
                        throw new ProApiException(
                            String.format("Couldn't read by %s. Code: %d, Response: %s", uri.getQuery(), response.getCode(), stringContent)
                        );
                    }
                    return stringContent;
                }
            );
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Looks up Component under XIComponents, and a missing element at either level gives null. A
     * single Component is read as a String and tested on its own: "afX" is returned, "xyz" gives
     * null. Several are read as a list, and any one name starting with "af" is returned.
     */
    protected static String parsePiComponentFromResponse(String content) {
        try {
            Map responseMap = xmlMapper.readValue(content, Map.class);
            Map xiComponentsMap = (Map) responseMap.get("XIComponents");
            if (xiComponentsMap == null) {
                return null;
            }
            Object componentsObj = xiComponentsMap.get("Component");
            if (componentsObj == null) {
                return null;
            }
            if (componentsObj instanceof String component) {
                return component.startsWith("af") ? component : null;
            } else {
                List<String> components = (List<String>) componentsObj;
                return components.stream().filter(componentName -> componentName.startsWith("af")).findAny().orElse(null);
            }
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse PI component from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * A reply without Periods or Period still yields a TimeIntervalData, holding an empty list
     * rather than null.
     */
    protected static TimeIntervalData parseMonthlyIntervalsFromResponse(String responseString) {
        try {
            Map responseMap = xmlMapper.readValue(responseString, Map.class);
            List<Map<String, String>> intervals = new ArrayList<>();
            Map<String, Object> periodsMap = (Map<String, Object>) responseMap.get("Periods");
            if (periodsMap != null) {
                // asList turns a lone Period map into a one-element list, so the loop treats one
                // period and several periods alike.
                List<Map<String, Object>> periods = asList(periodsMap.get("Period"));
                if (periods != null) {
                    for (Map<String, Object> periodMap : periods) {
                        if (periodMap.get("Type").equals("MONTHLY")) {
                            List<Map<String, String>> monthlyIntervals = asList(periodMap.get("Interval"));
                            intervals.addAll(monthlyIntervals);
                        }
                    }
                }
            }
            TimeIntervalData timeIntervalData = new TimeIntervalData();
            timeIntervalData.setIntervals(intervals);
            return timeIntervalData;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse monthly intervals from response: " + ex.getMessage(), ex);
        }
    }

    // a single element is parsed as a map, several elements as a list
    private static <T> List<T> asList(Object value) {
        // A null value is passed back as null, and a list is returned as is, without copying.
        if (value == null || value instanceof List) {
            return (List<T>) value;
        }
        // List.of gives an immutable one-element list; because the cast to T is unchecked, a wrong
        // element type only shows up when the caller reads it.
        return List.of((T) value);
    }

    /**
     * A Result element fills ResultMetadata from its Code, Details and Text children. Without a
     * Result element, the metadata object is still returned, with all three fields unset. Data is
     * parsed separately, and the two parts are combined.
     */
    protected static MessageStatisticsQueryResults parseResultsFromResponse(String content) {
        try {
            Map responseMap = xmlMapper.readValue(content, Map.class);
            Map<String, String> resultsMap = (Map<String, String>) responseMap.get("Result");
            var resultMetadata = new ResultMetadata();
            if (resultsMap != null) {
                resultMetadata.setCode(resultsMap.get("Code"));
                resultMetadata.setDetails(resultsMap.get("Details"));
                resultMetadata.setText(resultsMap.get("Text"));
            }

            ResultData resultData = parseResultData(responseMap);

            var messageStatisticsQueryResults = new MessageStatisticsQueryResults();
            messageStatisticsQueryResults.setResultMetadata(resultMetadata);
            messageStatisticsQueryResults.setResultData(resultData);
            return messageStatisticsQueryResults;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse result from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a ResultData with null columns and rows when the reply has no Data element.
     */
    private static ResultData parseResultData(Map responseMap) {
        var resultData = new ResultData();
        Map<String, Map<String, List>> dataMap = (Map<String, Map<String, List>>) responseMap.get("Data");
        if (dataMap != null) {
            parseColumns(resultData, dataMap);
            parseDataRows(resultData, dataMap);
        }
        return resultData;
    }

    /**
     * Without a ColumnNames element, the column names stay null.
     */
    private static void parseColumns(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        Map<String, List> columnNamesMap = dataMap.get("ColumnNames");
        if (columnNamesMap == null) {
            return;
        }
        List<String> columnNames = columnNamesMap.get("Column");
        resultData.setColumnNames(columnNames);
    }

    /**
     * The Entry list of each Row becomes one inner list, and rows keep reply order. Without
     * DataRows or Row, rowValues stays null, not empty.
     */
    private static void parseDataRows(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        Map<String, List> dataRows = dataMap.get("DataRows");
        if (dataRows == null) {
            return;
        }

        Object rowElem = dataRows.get("Row");
        if (rowElem == null) {
            return;
        }

        List<List<String>> rowValues = new ArrayList<>();

        // a single row is parsed as a map, several rows as a list
        if (rowElem instanceof List) {
            for (Map<String, List> row : (List<Map<String, List>>) rowElem) {
                List<String> values = row.get("Entry");
                rowValues.add(values);
            }
        } else if (rowElem instanceof Map) {
            List<String> values = (List<String>) ((Map) rowElem).get("Entry");
            rowValues.add(values);
        }
        // Reached with an empty list when Row is neither a list nor a map, for example bare text.
        resultData.setRowValues(rowValues);
    }

    /**
     * Builds a standard HTTP Basic header from username and password joined by a colon and
     * Base64-encoded; for example, "u" and "p" give "Basic dTpw".
     */
    private void addAuthHeader(ConnectionProperties connectionProperties, HttpRequest httpRequest) {
        String userToken = connectionProperties.getUsername() + ":" + connectionProperties.getPassword();
        httpRequest.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes()));
    }
}
