/*
 * Serves three organization-scoped lookups about a message handled by an integration agent:
 * adapter framework data, audit log entries and message versions. Adapter framework data comes
 * either live from the agent's message monitor for one AFD id or from stored test run results.
 * Audit log entries come from the monitor client and are mapped and sorted by time. Message
 * versions are scraped from the agent's web page: a GET fetches the page, SapWdParameters are
 * parsed from it once, then table rows are read by index, with a scroll POST sent whenever a row
 * is not in the current HTML. A single HttpClientContext is passed through every request of one
 * getMessageVersions call, so cookies set by the first GET carry into the later POSTs.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.adaptermessagemonitor.MessageMonitoringLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.AuditLogEntryData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.pi.AdapterMessageMonitorService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetAdapterFrameworkDataListRequest;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageMonitoringLogsRequest;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageVersionsRequest;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.MessageVersion;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.SapWdParameters;
import com.garravan.irt.testing.testcase.result.TestRunResultService;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Service for work with adapter framework information in the browser
 */
@Slf4j
@Service
public class AdapterFrameworkDataBrowserService {

    /**
     * Path template for the page that lists message versions; it goes through buildAndExpand with
     * the message key both here and in getUrl, so the two URLs always match.
     */
    private final static String ADAPTER_FRAMEWORK_DATA_PATH = "";
    /**
     * Path for the scroll POST; it is built with build(), not expanded, so no message key is
     * substituted into it.
     */
    private final static String SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE = "";

    private final AgentDao agentDao;
    private final TestRunResultService testRunResultService;
    private final AdapterMessageMonitorService adapterMessageMonitorService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Qualified on-premise factory; executeRequest builds and closes a new client from it for
     * every request.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final AgentSearchService agentSearchService;

    public AdapterFrameworkDataBrowserService(AgentDao agentDao,
                                              TestRunResultService testRunResultService,
                                              AdapterMessageMonitorService adapterMessageMonitorService,
                                              AdapterMessageMonitorClient adapterMessageMonitorClient,
                                              @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
                                              AgentSearchService agentSearchService) {
        this.agentDao = agentDao;
        this.testRunResultService = testRunResultService;
        this.adapterMessageMonitorService = adapterMessageMonitorService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.httpClientsFactory = httpClientsFactory;
        this.agentSearchService = agentSearchService;
    }

    /**
     * Picks the source by whether an AFD id is set: with one, the agent is loaded by agentId and
     * the monitor is asked about that single id wrapped in a singleton list; without one, the
     * stored data for the test run result is returned and agentId is not used.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList(GetAdapterFrameworkDataListRequest request, String organizationId) {
        log.debug("#getAdapterFrameworkIrtDataList(GetAdapterFrameworkDataListRequest request, String organizationId): {}, {}", request, organizationId);

        if (request.getAfdId() != null) {
            Agent agent = agentSearchService.getById(request.getAgentId(), organizationId, false);
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
            return adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, Collections.singletonList(request.getAfdId()));
        } else {
            return testRunResultService.getAdapterFrameworkIrtDataList(request.getTestRunResultId(), organizationId);
        }
    }

    public List<MessageMonitoringLog> getMessageMonitoringLogs(
            GetMessageMonitoringLogsRequest getMessageMonitoringLogsRequest,
            String organizationId
    ) {
        log.debug("#getMessageMonitoringLogs(GetMessageMonitoringLogsRequest getMessageMonitoringLogsRequest, String organizationId): {}, {}", getMessageMonitoringLogsRequest, organizationId);

        // The agent is loaded through the DAO, and a missing agent is turned into an
        // ApplicationException instead of continuing with null.
        Agent agent = agentDao.getByIdAndOrganizationId(getMessageMonitoringLogsRequest.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", getMessageMonitoringLogsRequest.getAgentId()));
        }
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

        GetLogEntriesResponse getLogEntriesResponse = adapterMessageMonitorClient.getLogEntries(
                connectionProperties,
                getMessageMonitoringLogsRequest.getMessageKey()
        );

        // A null response, a null inner response or an empty entry list all produce a new mutable
        // empty list, never null.
        if (
                getLogEntriesResponse == null || getLogEntriesResponse.getResponse() == null
                        || CollectionUtils.isEmpty(getLogEntriesResponse.getResponse().getAuditLogEntryData())
        ) {
            log.debug("message monitoring logs are not found for messageKey: {}", getMessageMonitoringLogsRequest.getMessageKey());
            return new ArrayList<>();
        }

        List<MessageMonitoringLog> messageMonitoringLogs = new ArrayList<>();
        for (AuditLogEntryData auditLogEntryData : getLogEntriesResponse.getResponse().getAuditLogEntryData()) {

            // getTimeStamp() is dereferenced directly, so every entry must carry a timestamp
            // wrapper; only its value may be null, and a null value leaves the time null.
            Date time = auditLogEntryData.getTimeStamp().getValue() != null
                    ? ((XMLGregorianCalendar) auditLogEntryData.getTimeStamp().getValue()).toGregorianCalendar().getTime() : null;

            String status = getStatusValue(auditLogEntryData);

            // The localized text value is cast to String, so it must be a String or null.
            MessageMonitoringLog messageMonitoringLog = new MessageMonitoringLog(
                    time,
                    status,
                    (String) auditLogEntryData.getLocalizedText().getValue()
            );
            messageMonitoringLogs.add(messageMonitoringLog);
        }
        // Sorts ascending by time with null times last; entries at 10:05, null and 10:01 come out
        // as 10:01, 10:05, null.
        messageMonitoringLogs.sort(Comparator.comparing(MessageMonitoringLog::getTime, Comparator.nullsLast(Comparator.naturalOrder())));
        return messageMonitoringLogs;
    }

    public List<MessageVersion> getMessageVersions(GetMessageVersionsRequest request, String organizationId) {
        log.debug("#getMessageVersions(GetMessageVersionsRequest request, String organizationId): {}, {}", request, organizationId);

        String messageKey = request.getMessageKey();
        Agent agent = agentSearchService.getById(request.getAgentId(), organizationId, false);

        // Created once here and shared by the initial GET and every scroll POST, so session
        // cookies persist across the separate clients built in executeRequest.
        HttpClientContext httpClientContext = HttpClientContext.create();
        String afdPageContent = getAdapterFrameworkDataPageInfo(agent, messageKey, httpClientContext);
        // Parsed only from the initial page; the same parameters are reused for every scroll POST
        // even after afdPageContent is replaced by a scroll response.
        SapWdParameters sapWdParameters = SapWdParameters.parse(afdPageContent);
        int rowIndex = 0;
        List<MessageVersion> messageVersions = new ArrayList<>();
        MessageVersion messageVersion;
        do {
            // matches the cells of the table row with the given index: group 1 is the cell id, group 2 its text
            String patternString = String.format("TableView\\.([^\"]+)\\.%s\"[^>]*?>([^>]*?)</span>", rowIndex);
            // For rowIndex 2, a span whose id ends in TableView.InputVersion.2" and whose text is
            // 3 yields group 1 InputVersion and group 2 3.
            Pattern pattern = Pattern.compile(patternString);
            messageVersion = buildMessageVersion(agent, pattern, afdPageContent);
            // A row missing from the current HTML triggers one scroll POST and one retry; the
            // scroll response then becomes the content searched first for the rows after it.
            if (messageVersion == null) {
                afdPageContent = getScrollTableResponse(agent, messageKey, rowIndex, sapWdParameters, httpClientContext);
                messageVersion = buildMessageVersion(agent, pattern, afdPageContent);
            }
            if (messageVersion != null) {
                messageVersions.add(messageVersion);
            }
            rowIndex++;
        } while (messageVersion != null);
        return messageVersions;
    }

    /**
     * Returns the raw status value unless it equals a code compared below, in which case a display
     * word replaces it; getStatus() must be non-null and its value a String.
     */
    private String getStatusValue(AuditLogEntryData auditLogEntryData) {

        String statusShortValue = (String) auditLogEntryData.getStatus().getValue();
        String status = statusShortValue;
        if ("".equals(statusShortValue)) {
            status = "Information";
        } else if ("".equals(statusShortValue)) {
            status = "Error";
        }
        return status;
    }

    /**
     * The scheme is the name of the agent's protocol enum, and the path is expanded with the
     * message key before encoding, so special characters in the key are percent-encoded.
     */
    private String getAdapterFrameworkDataPageInfo(Agent agent, String messageKey, HttpClientContext httpClientContext) {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost()).port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH).buildAndExpand(messageKey).encode().toUri();

        HttpGet getAfdPageRequest = new HttpGet(getAfdPageUri);
        getAfdPageRequest.setHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        getAfdPageRequest.addHeader(getAcceptLanguageHeader());

        return executeRequest(getAfdPageRequest, httpClientContext);
    }

    /**
     * Sends a form POST that asks the page to scroll its table; the event text is formatted with
     * rowNumber + 1, so rowIndex 5 is passed as 6.
     */
    private String getScrollTableResponse(Agent agent, String messageKey, int rowNumber, SapWdParameters sapWdParameters, HttpClientContext httpClientContext) {
        URI getScrollTableUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost()).port(agent.getPort())
                .path(SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE).build().toUri();

        HttpPost getScrollTableRequest = new HttpPost(getScrollTableUri);

        getScrollTableRequest.setHeader(getAcceptLanguageHeader());
        getScrollTableRequest.addHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        // The Referer is the URL of the initial GET, rebuilt by getUrl from the same agent and
        // message key.
        getScrollTableRequest.addHeader("Referer", getUrl(agent, messageKey));
        List<NameValuePair> params = new ArrayList<>();

        // Window and secure-id values come from the initial page, tying this POST to the session
        // that the shared context carries.
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdParameters.getSapWdAppwndid()));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdParameters.getSapWdCltwndid()));
        params.add(new BasicNameValuePair("sap-wd-norefresh", sapWdParameters.getSapWdNoRefresh()));
        params.add(new BasicNameValuePair("", sapWdParameters.getSapWdSecureId()));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE",
                String.format("",
                        rowNumber + 1)));

        // The parameters are form-encoded in UTF-8, so characters outside ASCII in the session
        // values are percent-encoded.
        getScrollTableRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        return executeRequest(getScrollTableRequest, httpClientContext);
    }

    /**
     * Repeats the URI construction of getAdapterFrameworkDataPageInfo; any change to one must be
     * mirrored in the other to keep the Referer equal to the fetched page.
     */
    private String getUrl(Agent agent, String messageKey) {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost()).port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH).buildAndExpand(messageKey).encode().toUri();
        return getAfdPageUri.toString();
    }

    /**
     * Builds a fixed browser user agent into a fresh client, runs the request with the shared
     * context and returns the whole body read as UTF-8 for any status code; the client is closed
     * on return.
     */
    private String executeRequest(HttpUriRequest httpRequest, HttpClientContext httpClientContext) {
        try (CloseableHttpClient httpClient = httpClientsFactory.getHttpClientBuilder(false)
                .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                .build()) {

            return httpClient.execute(
                    httpRequest,
                    httpClientContext,
                    response -> IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
            );
        } catch (IOException ex) {
            // Any IOException from building, executing or reading is wrapped in an unchecked
            // ApplicationException carrying the cause.
            throw new ApplicationException("IOException occurred while executing request: ", ex);
        }
    }

    /**
     * Returns a new header instance on every call, so no header object is shared between requests.
     */
    private BasicHeader getAcceptLanguageHeader() {
        return new BasicHeader("Accept-Language", "");
    }

    /**
     * Collects every cell id and text matched for one row; the LinkedHashMap keeps the first-seen
     * order, and a repeated id keeps its last text. Returns null when nothing matched, which the
     * caller reads as the end of the table.
     */
    private MessageVersion buildMessageVersion(Agent agent, Pattern pattern, String content) {
        Map<String, String> parameters = new LinkedHashMap<>();

        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            parameters.put(matcher.group(1), matcher.group(2));
        }

        if (!parameters.isEmpty()) {
            MessageVersion messageVersion = new MessageVersion();
            // Each field is looked up by its cell id; an id that is absent or whose text is blank
            // leaves the field null.
            messageVersion.setVersion(getValueByNameOrReturnNullIfBlank(parameters, "InputVersion"));
            messageVersion.setCaption(getValueByNameOrReturnNullIfBlank(parameters, "InputCaption"));
            messageVersion.setStatus(getValueByNameOrReturnNullIfBlank(parameters, "InputStatus"));
            // Start and end times are parsed in the agent's configured time zone, and unparsable
            // text becomes null.
            messageVersion.setStartTime(getDateValue(agent, getValueByNameOrReturnNullIfBlank(parameters, "TextStartXField")));
            messageVersion.setEndTime(getDateValue(agent, getValueByNameOrReturnNullIfBlank(parameters, "TextEndXField")));
            messageVersion.setManuallyChanged(getValueByNameOrReturnNullIfBlank(parameters, "InputWasEdit"));
            messageVersion.setAdminUser(getValueByNameOrReturnNullIfBlank(parameters, "InputAdminUser"));
            messageVersion.setSenderParty(getValueByNameOrReturnNullIfBlank(parameters, "InputAdapterSenderPartyName"));
            messageVersion.setSenderComponent(getValueByNameOrReturnNullIfBlank(parameters, "InputSenderName"));
            messageVersion.setInterfaceName(getValueByNameOrReturnNullIfBlank(parameters, "InputInterface"));
            messageVersion.setInterfaceNamespace(getValueByNameOrReturnNullIfBlank(parameters, "InputInterfaceNamespace"));
            messageVersion.setReceiverParty(getValueByNameOrReturnNullIfBlank(parameters, "InputAdapterReciPartyName"));
            messageVersion.setReceiverComponent(getValueByNameOrReturnNullIfBlank(parameters, "InputReceiverName"));
            messageVersion.setEditable(getValueByNameOrReturnNullIfBlank(parameters, "InputEditableText"));
            // Duration must be plain integer text; anything else leaves it null.
            messageVersion.setDuration(getIntegerValue(getValueByNameOrReturnNullIfBlank(parameters, "InputDuration")));
            return messageVersion;
        }
        return null;
    }

    /**
     * Returns null for an absent key; otherwise HTML entities are unescaped before the blank
     * check, so &amp; becomes & and text of only spaces becomes null.
     */
    private String getValueByNameOrReturnNullIfBlank(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        if (value == null) {
            return null;
        }
        value = StringEscapeUtils.unescapeHtml4(value);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value;
    }

    /**
     * Parses a 12-hour timestamp with an AM/PM marker in the agent's time zone;
     * TimeZone.getTimeZone falls back to GMT for an unknown zone id. A parse failure is logged and
     * gives null rather than an exception.
     */
    private Date getDateValue(Agent agent, String stringValue) {
        if (stringValue == null) {
            return null;
        }
        FastDateFormat dateFormat = FastDateFormat.getInstance("MM/dd/YYYY hh:mm:ss a",
                TimeZone.getTimeZone(agent.getDeserializedAdditionalData().getTimezone()));
        try {
            return dateFormat.parse(stringValue);
        } catch (ParseException e) {
            log.warn("Can't parse date value: {}", stringValue);
            return null;
        }
    }

    /**
     * Converts "42" to 42; text such as "4.2", "1,000" or a value beyond the int range throws
     * NumberFormatException inside, which is logged and gives null.
     */
    private Integer getIntegerValue(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException ex) {
            log.warn("Can't parse int value: {}", stringValue);
            return null;
        }
    }
}
