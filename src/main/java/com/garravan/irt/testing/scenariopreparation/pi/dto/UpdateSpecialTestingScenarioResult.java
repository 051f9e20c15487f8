package com.garravan.irt.testing.scenariopreparation.pi.dto;

import com.garravan.integration.directory.dto.CommunicationChannelID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The channel of a special testing scenario after the check/update, and whether a change list had
 * to be activated for it.
 */
@Getter
@ToString
@AllArgsConstructor
public class UpdateSpecialTestingScenarioResult {

    private final CommunicationChannelID communicationChannelID;
    private final boolean changeListWasActivated;
}
