/*
 * Represents one organization's and user's polling request, split into per-agent requests.
 * startTime is fixed at construction, while endTime, duration, timePassed and the covering request
 * ids are set afterwards. buildOverview summarizes the agents and the total number of integration
 * object ids.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated constructor takes only pollingRequestId, organizationId and username, the final
 * fields without initializers.
 */
@RequiredArgsConstructor
@Getter
@ToString
public class GlobalPollingRequest extends AbstractPollingRequest implements Serializable {

    private final String pollingRequestId;
    private final String organizationId;
    private final String username;

    private final List<AgentPollingRequest> agentPollingRequests = new ArrayList<>();

    private final Date startTime = new Date();
    @Setter
    private Date endTime;
    @Setter
    private long duration;
    @Setter
    private long timePassed;

    @Setter
    private Set<String> coveringGlobalPollingRequestIds = new HashSet<>();

    public String buildOverview() {
        int integrationObjectsPollingRequestsCount = agentPollingRequests.stream()
            .map(agentPollingRequest -> agentPollingRequest.getIntegrationObjectPollingRequestIds().size())
            .mapToInt(Integer::intValue)
            .sum();
        // distinct keeps first-seen order, so agents sharing a system id appear once.
        List<String> agentSystemIds = agentPollingRequests.stream()
            .map(agentPollingRequest -> agentPollingRequest.getAgent().getSystemId())
            .distinct()
            .collect(Collectors.toList());
        // For example, two agent requests with system id A holding 1 and 2 ids give "Agent: A, 3
        // integration objects". A total of 0 gives "0 integration object", because the plural
        // applies only above 1.
        return String.format(
            "Agent%s: %s, %d integration object%s",
            agentSystemIds.size() > 1 ? "s" : "",
            String.join(", ", agentSystemIds),
            integrationObjectsPollingRequestsCount,
            integrationObjectsPollingRequestsCount > 1 ? "s" : ""
        );
    }
}
