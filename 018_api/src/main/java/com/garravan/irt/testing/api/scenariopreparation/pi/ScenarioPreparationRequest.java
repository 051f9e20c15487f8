/*
 * Wraps a batch of scenario update requests together with the agent ids to synchronize. Both
 * collections start empty rather than null, and the set drops duplicate ids.
 */
package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScenarioPreparationRequest implements Serializable {

    private List<ScenarioUpdateRequest> requests = new ArrayList<>();
    private Set<String> agentIdsToSynchronize = new HashSet<>();
}
