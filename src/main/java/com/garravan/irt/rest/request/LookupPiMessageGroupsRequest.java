/*
 * Request body for a PI message group lookup. maxRootMessagesToFetch is a primitive int, so it
 * reads 0 when the JSON omits it.
 */
package com.garravan.irt.rest.request;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Looks up PI message groups (root messages and their children) of an integration object in a
 * time range.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class LookupPiMessageGroupsRequest {

    private String integrationObjectId;
    private Date dateFrom;
    private Date dateTo;
    private int maxRootMessagesToFetch;
    private boolean debugMode;

}
