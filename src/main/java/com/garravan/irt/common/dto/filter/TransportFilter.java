/*
 * Filters transports by text fields, sortable by fifteen columns. wrapTransportParams is the
 * preparation step: it resolves the three user texts into technical id lists through
 * findUserTechnicalIds, converts the three yes/no texts into Booleans, and rewrites the remaining
 * text fields for LIKE matching. The raw user texts and yes/no texts stay as typed, while their
 * resolved forms sit in separate fields.
 */
package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Page filter of transports. TransportFilterRequest is copied into it by property name, so the
 * text properties keep the request's names.
 */
@Getter
@Setter
@ToString
public class TransportFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "TECHNICAL_TRANSPORT_ID", "STATUS", "TECHNICAL_TICKET_ID_OR_NAME", "LANDSCAPE_NAME", "IMPORTED_BY",
        "ASSIGNED_REVIEWER", "PLATFORM", "NAME", "EXTERNAL_ID", "BATCH_ID", "TRANSPORT_TYPE", "ACTIVE", "VALID",
        "SCHEDULED", "SCHEDULED_BY"
    );

    private String technicalTransportId;
    /**
     * status and platform are kept as text here and are matched with LIKE like the other text
     * fields.
     */
    private String status;
    private String technicalTicketIdOrName;
    private String landscapeName;
    private String importedBy;
    private String assignedReviewer;
    private String platform;
    private String name;
    private String externalId;
    private String batchId;
    private String transportType;
    private String activeStr;
    private String validStr;
    private String scheduledStr;
    private String scheduledBy;

    /**
     * Resolved by wrapTransportParams: the yes/no texts as booleans (null when not given or not
     * understood) and the technical ids of the users whose name contains the typed user text.
     */
    private Boolean active;
    private Boolean valid;
    private Boolean scheduled;
    private List<String> importedByTechnicalIds;
    private List<String> assignedReviewerTechnicalIds;
    private List<String> scheduledByTechnicalIds;

    public TransportFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Users are stored by technical id, but the filter is typed with user names: each user text
     * is turned into the technical ids of the matching users (an empty list matches nothing).
     * The remaining text fields are prepared for LIKE comparisons.
     */
    public void wrapTransportParams(Map<String, String> userTechnicalIdToUserName) {
        importedByTechnicalIds = findUserTechnicalIds(importedBy, userTechnicalIdToUserName);
        assignedReviewerTechnicalIds = findUserTechnicalIds(assignedReviewer, userTechnicalIdToUserName);
        scheduledByTechnicalIds = findUserTechnicalIds(scheduledBy, userTechnicalIdToUserName);

        // BooleanUtils takes words such as "true", "yes", "on", "y" as TRUE and "false", "no",
        // "off", "n" as FALSE, ignoring case; "Yes" gives TRUE, while "maybe" or a blank text
        // gives null.
        active = BooleanUtils.toBooleanObject(StringUtils.trimToNull(activeStr));
        valid = BooleanUtils.toBooleanObject(StringUtils.trimToNull(validStr));
        scheduled = BooleanUtils.toBooleanObject(StringUtils.trimToNull(scheduledStr));

        // The three user texts are not wrapped because they were already resolved into id lists
        // above; a second call leaves the wrapped values as they are, since they contain %.
        technicalTransportId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(technicalTransportId);
        status = wrapParamForLikeStatementIfNeedsWithIgnoringNull(status);
        technicalTicketIdOrName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(technicalTicketIdOrName);
        landscapeName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(landscapeName);
        platform = wrapParamForLikeStatementIfNeedsWithIgnoringNull(platform);
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNull(name);
        externalId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(externalId);
        batchId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(batchId);
        transportType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(transportType);
    }

    private static List<String> findUserTechnicalIds(String userName, Map<String, String> userTechnicalIdToUserName) {
        if (StringUtils.isBlank(userName)) {
            // A blank text returns null rather than an empty list, keeping "not typed" apart from
            // "typed but matched no user".
            return null;
        }
        List<String> technicalIds = new ArrayList<>();
        if (MapUtils.isEmpty(userTechnicalIdToUserName)) {
            // With no users known, a typed text matches nobody.
            return technicalIds;
        }
        String trimmedUserName = userName.trim();
        for (Map.Entry<String, String> entry : userTechnicalIdToUserName.entrySet()) {
            // A user matches by name substring or by exact technical id, both ignoring case.
            // Example: with {"u7" -> "Anna Berg"}, "berg" and "U7" both yield ["u7"]; a null name
            // never matches by substring.
            if (StringUtils.containsIgnoreCase(entry.getValue(), trimmedUserName)
                || StringUtils.equalsIgnoreCase(entry.getKey(), trimmedUserName)) {
                technicalIds.add(entry.getKey());
            }
        }
        return technicalIds;
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
