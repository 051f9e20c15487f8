/*
 * Contract for building an iflow chain from a source iflow and a target iflow under a new name,
 * and for loading a tracked object's chain, optionally forcing a refresh.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

public interface IFlowChainServiceFacade {

    IntegrationObject buildIflowChain(String sourceIflowId, String targetIflowId, String packageId, String tenantId, String agentContextUrl,
                                      String newIflowChainName);


    IntegrationObject getIflowChainIntegrationObject(String targetTrackedObjectId, String agentContextUrl, String tenantId, boolean isForceRefresh);

}
