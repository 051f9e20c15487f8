/*
 * Searches message processing logs and drills down from a log to its runs, from a run to its
 * steps, and from a step to the traced payload, all over the public API.
 * getMessageProcessingLogsByCriteria turns the search criteria into OData query options and
 * returns one page with a total count. Each of the other methods takes an id produced by the level
 * above: MessageGuid, run Id, RunId with ChildCount, and TraceId. Every request goes through the
 * shared IntegrationRestClient, and readList maps the result entries to entity types.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;
import static com.garravan.integration.common.client.IntegrationRestClient.encodeQueryParam;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.common.PageResult;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Message processing logs.
 * <ul>
 * <li>GET /api/v1/MessageProcessingLogs?$filter=..&amp;$orderby=..&amp;$top=..&amp;$skip=..&amp;$inlinecount=allpages
 * answer {"d":{"results":[{MessageGuid, CorrelationId, IntegrationFlowName, Status, LogLevel, LogStart, LogEnd}], "__count":"n"}}</li>
 * <li>GET /api/v1/MessageProcessingLogs('{guid}')/Runs?$orderby=RunStart desc  entries {Id, RunStart, RunStop, OverallState, LogLevel}</li>
 * <li>GET /api/v1/MessageProcessingLogRuns('{runId}')/RunSteps?$orderby=StepStart  entries {RunId, StepId, ModelStepId,
 * ChildModelStepId, ChildCount, Activity, Status, Error, BranchId, StepStart, StepStop}</li>
 * <li>GET /api/v1/MessageProcessingLogRunSteps(RunId='{runId}',ChildCount={n})/TraceMessages  entries {TraceId, MimeType, PayloadSize}</li>
 * <li>GET /api/v1/TraceMessages({traceId})/$value  the traced payload</li>
 * </ul>
 * Filter example: (IntegrationFlowName eq 'a' or IntegrationFlowName eq 'b') and (CorrelationId eq 'c')
 * and (Status eq 'COMPLETED' or Status eq 'FAILED') and LogLevel eq 'TRACE' and LogStart gt datetime'2024-05-01T10:00:00.000'.
 */
@Component
@RequiredArgsConstructor
public class MessageProcessingLogClient {

    private final IntegrationRestClient integrationRestClient;

    public PageResult<MessageProcessingLog> getMessageProcessingLogsByCriteria(
        RequestContext requestContext,
        MessageProcessingLogSearchCriteria searchCriteria
    ) {
        // Options are collected first and joined with & at the end, so the path only gets a ? when
        // at least one option is present.
        List<String> queryParameters = new ArrayList<>();
        if (searchCriteria.getFilter() != null) {
            // Filter builds its text with quotes already escaped; the text is URL-encoded only
            // here, once.
            String filter = searchCriteria.getFilter().toODataFilter();
            // A filter whose conditions are all empty gives an empty string, and then $filter is
            // left out rather than sent empty.
            if (StringUtils.isNotEmpty(filter)) {
                queryParameters.add("$filter=" + encodeQueryParam(filter));
            }
        }
        if (searchCriteria.getOrderBy() != null) {
            queryParameters.add("$orderby=" + encodeQueryParam(searchCriteria.getOrderBy().toODataValue()));
        }
        PageConfig pageConfig = searchCriteria.getPageConfig();
        if (pageConfig != null) {
            // With a page config, top and skip are always sent, even when they are 0. For example,
            // top 50 with skip 100 asks for the third page of 50.
            queryParameters.add("$top=" + pageConfig.getTop());
            queryParameters.add("$skip=" + pageConfig.getSkip());
            if (pageConfig.isInlineCountAllPages()) {
                queryParameters.add("$inlinecount=allpages");
            }
        }
        // For example, a filter with a page config of top 10, skip 0 and no count gives
        // /MessageProcessingLogs?$filter=...&$top=10&$skip=0.
        String path = "/MessageProcessingLogs" + (queryParameters.isEmpty() ? "" : "?" + String.join("&", queryParameters));
        JsonNode root = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC, path);
        List<MessageProcessingLog> items = IntegrationRestClient.readList(root, MessageProcessingLog.class);
        // path never returns null: a missing d or __count gives a missing node, so the check below
        // covers both cases.
        JsonNode count = root.path("d").path("__count");
        // __count is only present when $inlinecount=allpages was sent, and it arrives as a string,
        // hence asText and valueOf. Without it the page size stands in as the total, so 10 items
        // give a totalCount of 10.
        Integer totalCount = count.isMissingNode() || count.isNull() ? items.size() : Integer.valueOf(count.asText());
        return new PageResult<>(items, totalCount);
    }

    /**
     * @return the runs of the log, latest first, each marked with the log's guid
     */
    public List<MessageProcessingLogRun> getRunsMetadata(RequestContext requestContext, String messageGuid) {
        // The run entries listed in the class comment carry no log guid, so the guid is copied
        // from the argument after mapping.
        List<MessageProcessingLogRun> runs = IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                "/MessageProcessingLogs('" + encodeKey(messageGuid) + "')/Runs?$orderby=" + encodeQueryParam("RunStart desc")
            ),
            MessageProcessingLogRun.class
        );
        runs.forEach(run -> run.setMessageProcessingLogId(messageGuid));
        return runs;
    }

    public List<MessageProcessingLogRunStep> getRunSteps(RequestContext requestContext, String runId) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                "/MessageProcessingLogRuns('" + encodeKey(runId) + "')/RunSteps?$orderby=" + encodeQueryParam("StepStart")
            ),
            MessageProcessingLogRunStep.class
        );
    }

    /**
     * @return the payload traced at the run step, or null when the step has no trace message
     */
    public byte[] getTraceMessagePayload(RequestContext requestContext, String runId, int childCount) {
        // A run step is keyed by both RunId and ChildCount. ChildCount is an int, so it goes into
        // the key without quotes.
        List<JsonNode> traceMessages = IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                "/MessageProcessingLogRunSteps(RunId='" + encodeKey(runId) + "',ChildCount=" + childCount + ")/TraceMessages"
            ),
            JsonNode.class
        );
        // Only the first trace message is used. An empty list, or a first entry without TraceId,
        // means the step has no trace, and null is returned instead of an error.
        if (traceMessages.isEmpty() || traceMessages.getFirst().path("TraceId").isMissingNode()) {
            return null;
        }
        String traceId = traceMessages.getFirst().path("TraceId").asText();
        // The TraceId goes into the key without quotes, as in the class comment, and $value
        // answers with the raw payload bytes.
        return integrationRestClient.getBytes(requestContext, IntegrationApi.CPI_PUBLIC, "/TraceMessages(" + encodeKey(traceId) + ")/$value");
    }
}
