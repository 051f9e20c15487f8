/*
 * Read-only carrier of an agreement template's systems, identifiers and B2B scenarios, plus lookup
 * maps keyed by system id or B2B scenario id. Lombok's all-args constructor takes arguments in
 * field order, so reordering these fields changes the constructor signature for every caller.
 */
package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AgreementTemplateData {

    private List<com.garravan.integration.tpm.entity.trading.System> systems;
    private List<Identifier> identifiers;
    private List<B2BScenario> b2bScenarios;
    /**
     * Each system id maps to the list of channels of that system.
     */
    private Map<String, List<Channel>> systemIdToChannelsMap;
    private Map<String, IFlowsData> b2bScenarioIdToIFlowsData;
    private Map<String, List<TrackedObjectShortInfo>> b2bScenarioIdToMags;

    /**
     * Per scenario, main, pre and post iflow technical names are held in three separate lists.
     */
    @Getter
    @AllArgsConstructor
    public static class IFlowsData {
        private List<String> mainIflowTechnicalNames;
        private List<String> preIflowTechnicalNames;
        private List<String> postIflowTechnicalNames;
    }
}
