package com.garravan.irt.common.facade;

/**
 * Resolves iFlow externalized parameters for modules that must not depend on the resolver
 * service directly.
 */
public interface IFlowParameterResolverServiceFacade {

    /**
     * The value with every {{parameter}} reference replaced by the iFlow's configured value on the
     * agent's tenant; a value without references is returned as it is.
     */
    String resolveIFlowParameter(String iflowTechnicalName, String value, String agentId, String organizationId, boolean batchMode);

}
