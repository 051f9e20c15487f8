/*
 * A named ArrayList of scenario update requests that adds no behaviour.
 */
package com.garravan.irt.testing.api.scenariopreparation;

import java.util.ArrayList;
import java.util.List;

public class ScenarioUpdateRequestList extends ArrayList<ScenarioUpdateRequest> implements List<ScenarioUpdateRequest> {
}
