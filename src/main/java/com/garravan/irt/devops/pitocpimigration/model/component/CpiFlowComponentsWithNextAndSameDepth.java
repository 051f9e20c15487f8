/*
 * Pair of component lists computed for one component during the BPMN layout.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * For a component in the BPMN layout: the components it branches to and those on the same branch
 * level (see GraphToBpmnConverter.calculateCpiFlowComponentsWithNextAndSameDepth).
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class CpiFlowComponentsWithNextAndSameDepth {

    /**
     * Both lists start empty with the no-args constructor. The all-args constructor keeps the
     * given lists as they are. There are getters only, so the lists cannot be replaced, but their
     * contents can change.
     */
    private List<CPIFlowComponent> cpiFlowComponentsWithNextDepth = new ArrayList<>();
    private List<CPIFlowComponent> cpiFlowComponentsWithTheSameDepth = new ArrayList<>();
}
