/*
 * Logs into an agent's configuration web application over HTTP and scrapes two global adapter
 * settings from its pages. fetchAgentGlobalConfiguration opens one client, sends a GET for the
 * system properties page with Basic authentication, parses SapWdParameters from that body and
 * replays three fixed event-queue POSTs to the same application path. Only the last POST's HTML is
 * kept, and a regex walks it in document order; each property-name match decides whether the value
 * matches after it go to the logging or the staging setting. Every request passes through
 * executeRequest, which turns permission pages, login forms and non-200 statuses into
 * ApplicationDaoException.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.AgentGlobalConfiguration;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.SapWdParameters;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@Service
public class AgentGlobalConfigurationService {
    
    // Here is data for switching to the 'Services' tab on the 'Configuration Properties' page.
    private static final String SWITCH_TO_SERVICES_TAB = "TabStrip_TabSelect\ue002Id\ue004CEPJICNK.ConfigurationPropertiesCompView.DetailsTabStrip\ue005ItemId\ue004CEPJICNK.ConfigurationPropertiesCompView.Tab_2\ue005ItemIndex\ue0041\ue003\ue002ClientAction\ue004submit\ue003\ue002urEventName\ue004TabSelect\ue003\ue001Form_Request\ue002Id\ue004...form\ue005Async\ue004false\ue005FocusInfo\ue004@{\"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.Tab_2-focus\"}\ue005Hash\ue004\ue005DomChanged\ue004false\ue005IsDirty\ue004false\ue003\ue002EnqueueCardinality\ue004single\ue003\ue002\ue003";
    // Here is data for the 'Services' table on the 'Configuration Properties' page where we select 'XPI Adapter: XI'.
    private static final String SEARCH_XPI_ADAPTER_XI_SERVICE = "InputField_Change\ue002Id\ue004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\ue005Value\ue004XPI Adapter: XI\ue003\ue002Delay\ue004full\ue003\ue002urEventName\ue004INPUTFIELDCHANGE\ue003\ue001InputField_Enter\ue002Id\ue004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\ue003\ue002ClientAction\ue004submit\ue003\ue002urEventName\ue004Enter\ue003\ue001Form_Request\ue002Id\ue004...form\ue005Async\ue004false\ue005FocusInfo\ue004@{\"iCursorPosX\": 2, \"iSelectionStart\": 2, \"iSelectionEnd\": 2, \"bNavigation\": true, \"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\", \"sApplyControlId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\"}\ue005Hash\ue004\ue005DomChanged\ue004false\ue005IsDirty\ue004false\ue003\ue002EnqueueCardinality\ue004single\ue003\ue002\ue003";
    // Here is data for the 'Configuration Property Table' page where we search for 'xiadapter.*.conf'.
    private static final String SEARCH_XI_ADAPTER_CONF = "InputField_Change\ue002Id\ue004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\ue005Value\ue004xiadapter.*.conf\ue003\ue002Delay\ue004full\ue003\ue002urEventName\ue004INPUTFIELDCHANGE\ue003\ue001InputField_Enter\ue002Id\ue004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\ue003\ue002ClientAction\ue004submit\ue003\ue002urEventName\ue004Enter\ue003\ue001Form_Request\ue002Id\ue004...form\ue005Async\ue004false\ue005FocusInfo\ue004@{\"iCursorPosX\": 16, \"iSelectionStart\": 16, \"iSelectionEnd\": 16, \"bNavigation\": true, \"sFocussedId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\", \"sApplyControlId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\"}\ue005Hash\ue004\ue005DomChanged\ue004false\ue005IsDirty\ue004false\ue003\ue002EnqueueCardinality\ue004single\ue003\ue002\ue003";
    /**
     * Group 1 matches xiadapter.stage.conf or xiadapter.logger.conf as element text between '>'
     * and '<'. The other branch matches a comma-joined run of tokens, in element text or a
     * value="..." attribute. Each token is one of the listed two-letter codes or &quot;, then an
     * escaped '=' or space, then one or two digits or &quot;. Lookarounds keep the delimiters out
     * of group(), so callers see only the name or the still-escaped value, e.g.
     * "BI&#x3d;1,VI&#x3d;2".
     */
    private static final Pattern XI_ADAPTER_CONF_PROPERTIES_PATTERN = Pattern.compile(
        "(?<=>)(xiadapter\\.(?>stage|logger)\\.conf)(?=<)|(?<=>|value=\")((?>,?(?>BI|VI|MS|AM|VO|&quot;)(?>&#x3d;|&#x20;)(?>\\d{1,2}|&quot;))+)(?=[<\"])"
    );
    
    /**
     * Supplies the client builder for each fetch; the qualifier in the constructor selects which
     * factory bean is injected.
     */
    private final HttpClientsFactory httpClientsFactory;
    
    /**
     * Passed to the builder on every fetch, so all requests to the agent use the same TLS socket
     * setup.
     */
    private final TlsSocketStrategy tlsSocketStrategy;
    
    public AgentGlobalConfigurationService(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory, TlsSocketStrategy tlsSocketStrategy) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }
    
    /**
     * Main public method for fetching global configuration of the agent received from the 'Configuration Properties' page.
     *
     * @param agent agent that you want to scrape global configuration from.
     * @return scraped global configuration for the agent.
     */
    public AgentGlobalConfiguration fetchAgentGlobalConfiguration(Agent agent) {
        log.debug("#fetchAgentGlobalConfiguration(Agent agent): {}", agent);
        // One client with a fixed browser-like User-Agent serves the GET and all three POSTs of a
        // fetch, and try-with-resources closes it whether the method returns or throws.
        try (
            CloseableHttpClient httpClient = httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy)
                .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                .build()
        ) {
            // The GET must come first: the SapWdParameters parsed from its body are sent as form
            // fields with every following POST.
            String systemPropertiesPage = executeGetRequestToOpenSystemPropertiesPage(agent, httpClient);
            SapWdParameters sapWdParameters = SapWdParameters.parse(systemPropertiesPage);
            String globalConfigurationPage = executePostRequestsToFetchGlobalConfigurationPage(httpClient, agent, sapWdParameters);
            return buildAgentGlobalConfiguration(globalConfigurationPage);
        } catch (IOException ex) {
            // executeRequest already wraps request failures; this catch only converts an
            // IOException raised elsewhere in the block, such as one from closing the client, into
            // the same exception type.
            throw new ApplicationDaoException("IOException occurred while executing request: ", ex);
        }
    }
    
    /**
     * Builds the URL from the agent's protocol enum name, host and port plus a fixed path and two
     * fixed query parameters, then sends it with a Basic Authorization header and returns the
     * checked body.
     */
    private String executeGetRequestToOpenSystemPropertiesPage(Agent agent, CloseableHttpClient httpClient) {
        URI systemPropertiesUrl = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
            .queryParam("applicationID", "com.sap.itsam.cfg.java.systemproperties")
            .queryParam("applicationViewID", "systemproperties#")
            .build()
            .encode()
            .toUri();
        
        HttpGet httpGet = new HttpGet(systemPropertiesUrl);
        // Only this GET carries the Authorization header; the POSTs send just the form fields
        // taken from this response.
        httpGet.setHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        
        return executeRequest(httpClient, httpGet);
    }
    
    /**
     * Posts to the same path without query parameters, in the order the constants describe: switch
     * to the Services tab, select the adapter service row, then search for the adapter properties.
     */
    private String executePostRequestsToFetchGlobalConfigurationPage(CloseableHttpClient httpClient, Agent agent, SapWdParameters sapWdParameters) {
        URI uri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
            .build()
            .encode()
            .toUri();
        
        // The first two response bodies are discarded, but executeRequest still checks them, so a
        // permission page, login form or bad status stops the sequence before the next POST.
        executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SWITCH_TO_SERVICES_TAB);
        executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SEARCH_XPI_ADAPTER_XI_SERVICE);
        return executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SEARCH_XI_ADAPTER_CONF);
    }
    
    /**
     * Sends the four values from SapWdParameters plus the given event string as a UTF-8
     * URL-encoded form, so the event string's special characters travel percent-encoded as UTF-8
     * bytes.
     */
    private String executePostRequestWithSapWdParametersAndSapEventQueueValue(CloseableHttpClient httpClient, URI uri, SapWdParameters sapWdParameters, String sapEventQueueValue) {
        HttpPost httpPost = new HttpPost(uri);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdParameters.getSapWdAppwndid()));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdParameters.getSapWdCltwndid()));
        params.add(new BasicNameValuePair("sap-wd-norefresh", sapWdParameters.getSapWdNoRefresh()));
        params.add(new BasicNameValuePair("sap-wd-secure-id", sapWdParameters.getSapWdSecureId()));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", sapEventQueueValue));
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return executeRequest(httpClient, httpPost);
    }
    
    /**
     * The handler reads the whole body as UTF-8 and checks it in a fixed order: permission text,
     * then the login form, then the status code. Because the body checks run first, a login or
     * permission page served with status 200 is still rejected. The outer catch wraps every
     * failure again, including the exceptions thrown in the handler, so their specific messages
     * arrive as the cause of the outer exception.
     */
    private String executeRequest(CloseableHttpClient httpClient, HttpUriRequest httpRequest) {
        try {
            return httpClient.execute(
                httpRequest,
                response -> {
                    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    // The marker is matched in its entity-escaped form, with each space written as
                    // &#x20;, because that is how it is compared against the raw HTML.
                    if (responseBody.contains(
                        "You&#x20;do&#x20;not&#x20;have&#x20;permission&#x20;to&#x20;view&#x20;this&#x20;application"
                    )) {
                        throw new ApplicationDaoException("The user doesn't have permissions to fetch global configuration automatically. " +
                            "Please assign a role 'NWA_READONLY' to the user or define these settings manually."
                        );
                    } else if (responseBody.contains(
                        "<label class=\"urLblStdNew\"><nobr>User<span class=urLblReq>&nbsp;*</span></nobr></label>"
                    ) && responseBody.contains(
                            "<label class=\"urLblStdNew\" for=\"logonpassfield\"><nobr>Password<span class=urLblReq>&nbsp;*</span></nobr></label>"
                        )) {
                        throw new ApplicationDaoException("User credentials seems to be wrong. " +
                            "Please check it."
                        );
                    } else if (response.getCode() != 200) {
                        throw new ApplicationDaoException(String.format("Can't execute request to %s. Status code: %d. Response body: %s",
                            httpRequest.getRequestUri(), response.getCode(), responseBody
                        ));
                    }
                    return responseBody;
                }
            );
        } catch (Exception ex) {
            throw new ApplicationDaoException("Exception occurred while executing request: ", ex);
        }
    }
    
    /**
     * Walks the regex matches in page order as a small state machine. A name match switches the
     * target property and is itself skipped; each value match after it is unescaped and handed to
     * the setter for the current target, so a later value for the same property is set after an
     * earlier one. Values found before any name match are dropped. Example:
     * ">xiadapter.logger.conf<" then value="BI&#x3d;1" sets the logging configuration to "BI=1"; a
     * following ">xiadapter.stage.conf<" sends later values to the staging setter. normalize() is
     * called even when nothing matched.
     */
    private AgentGlobalConfiguration buildAgentGlobalConfiguration(String globalConfigurationPage) {
        AgentGlobalConfiguration agentGlobalConfiguration = new AgentGlobalConfiguration();
        // At most one of the two flags is true at a time; both stay false until the first property
        // name is seen.
        boolean needToHandleLoggerConf = false;
        boolean handleToHandleStageConf = false;
        Matcher matcherRes = XI_ADAPTER_CONF_PROPERTIES_PATTERN.matcher(globalConfigurationPage);
        while (matcherRes.find()) {
            String value = matcherRes.group();
            if (value.equals("xiadapter.logger.conf")) {
                needToHandleLoggerConf = true;
                handleToHandleStageConf = false;
                continue;
            } else if (value.equals("xiadapter.stage.conf")) {
                needToHandleLoggerConf = false;
                handleToHandleStageConf = true;
                continue;
            }
            // Entities are turned back into characters, so "BI&#x3d;1,VI&#x3d;2" becomes
            // "BI=1,VI=2".
            String confValue = StringEscapeUtils.unescapeHtml4(value);
            // Values are only assigned when the unescaped text is non-empty, leaving the previous
            // value untouched otherwise.
            if (StringUtils.isNotEmpty(confValue)) {
                if (needToHandleLoggerConf) {
                    agentGlobalConfiguration.setGlobalIcoLoggingConfiguration(confValue);
                } else if (handleToHandleStageConf) {
                    agentGlobalConfiguration.setGlobalIcoStagingConfiguration(confValue);
                }
            }
        }
        agentGlobalConfiguration.normalize();
        return agentGlobalConfiguration;
    }
}
