/*
 * Serializable request bean naming the main landscape for the new tickets and the scenario group
 * ids to turn into tickets.
 */
package com.garravan.irt.devops.release.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Scenarios (tracked object groups) to turn into tickets of a release, one ticket per scenario.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateTicketsFromScenariosForReleaseRequest implements Serializable {

    private String mainLandscapeId;
    /**
     * An empty list is rejected by ReleaseService.createTicketsFromScenarios.
     */
    private List<String> scenarioIds = new ArrayList<>();
}
