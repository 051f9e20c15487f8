/*
 * Builds the text of an OData $filter expression from optional conditions on message processing
 * logs. toODataFilter adds one condition string per non-empty field to a list, in a fixed order,
 * and joins the list with " and ". Each set field becomes a parenthesised or-group through
 * addOrCondition, the log level adds one equality, and each date criterion renders its own
 * condition through DateCriteria. The fields can be changed through setters and the builder, so
 * every call uses their current values.
 */
package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Conditions on message processing logs; empty conditions are left out. Values of one set are
 * or-ed, the conditions are and-ed.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Filter implements Serializable {

    private Set<String> iflowTechnicalNames;
    private Set<String> messageIds;
    private Set<String> correlationIds;
    private Set<Status> statuses;
    private LogLevel logLevel;
    private DateCriteria logStart;
    private DateCriteria logEnd;

    /**
     * @return the OData $filter value (not URL-encoded), or an empty string without conditions
     */
    public String toODataFilter() {
        // The order of the adds fixes the order of the output: messageIds {a} and correlationIds
        // {c} give "(MessageGuid eq 'a') and (CorrelationId eq 'c')", and no conditions at all
        // give an empty string.
        List<String> conditions = new ArrayList<>();
        addOrCondition(conditions, "IntegrationFlowName", iflowTechnicalNames, Function.identity());
        addOrCondition(conditions, "MessageGuid", messageIds, Function.identity());
        addOrCondition(conditions, "CorrelationId", correlationIds, Function.identity());
        addOrCondition(conditions, "Status", statuses, Status::name);
        if (logLevel != null) {
            conditions.add(String.format("LogLevel eq '%s'", logLevel.name()));
        }
        if (logStart != null) {
            conditions.add(logStart.toODataCondition("LogStart"));
        }
        if (logEnd != null) {
            conditions.add(logEnd.toODataCondition("LogEnd"));
        }
        return String.join(" and ", conditions);
    }

    /**
     * Null and empty collections add nothing. Each value is put in single quotes with its inner
     * quotes doubled, so it's becomes 'it''s'. The values b and c for MessageGuid give
     * "(MessageGuid eq 'b' or MessageGuid eq 'c')", in the iteration order of the collection.
     */
    private static <T> void addOrCondition(List<String> conditions, String property, Collection<T> values, Function<T, String> toText) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        conditions.add(values.stream()
            .map(value -> String.format("%s eq '%s'", property, toText.apply(value).replace("'", "''")))
            .collect(Collectors.joining(" or ", "(", ")")));
    }
}
