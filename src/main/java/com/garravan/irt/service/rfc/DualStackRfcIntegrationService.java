/*
 * Checks that an agent is a PI/PO agent with dual-stack recording enabled and then talks to SAP
 * JCo only through reflection. createFromPiAgent validates the agent, refreshes the JCo
 * configuration and returns a context built from the agent's ID and system ID. The two test
 * methods take that context, look up its destination through JCoDestinationManager, and then
 * either ping it or fetch the message-list function template from its repository. Reflection
 * wrappers are removed, so callers get the exception JCo itself threw.
 */
package com.garravan.irt.service.rfc;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.pro.integration.jco.JcoIntegrationManager;
import com.garravan.irt.pro.integration.jco.MissingDependenciesForDualStackRecordingException;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * RFC access to the ABAP stack of dual-stack PI systems through SAP JCo. JCo is optional: it is
 * reached by reflection, and without it on the class path the calls fail with
 * MissingDependenciesForDualStackRecordingException.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DualStackRfcIntegrationService {

    /**
     * The function module that lists the XI messages of the Integration Engine; the polling test
     * checks that the destination's user may read its metadata.
     */
    static final String MESSAGE_LIST_FUNCTION = "SXMB_GET_MESSAGE_LIST";

    private final JcoIntegrationManager jcoIntegrationManager;

    /**
     * Both checks throw an ApplicationException before any JCo work is done. The agent's system ID
     * fills both remaining context fields.
     */
    public DualStackRfcContext createFromPiAgent(Agent agent) {
        if (!Platform.PRO.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Agent %s is not a PI/PO agent", agent.getSystemId()));
        }
        if (!agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
            throw new ApplicationException(String.format("Dual stack recording is not enabled for agent %s", agent.getSystemId()));
        }
        // make sure the destination reflects the agent's current settings
        jcoIntegrationManager.refreshJcoConfiguration(List.of(agent));
        return new DualStackRfcContext(agent.getId(), agent.getSystemId(), agent.getSystemId());
    }

    public void testDualStackPing(DualStackRfcContext context) throws Exception {
        Object destination = getDestination(context);
        invoke(destination, "ping");
    }

    /**
     * Passes only if the destination's repository returns a template for MESSAGE_LIST_FUNCTION; a
     * null template becomes an ApplicationException.
     */
    public void testDualStackPolling(DualStackRfcContext context) throws Exception {
        Object destination = getDestination(context);
        Object repository = invoke(destination, "getRepository");
        Object functionTemplate = repository.getClass().getMethod("getFunctionTemplate", String.class).invoke(repository, MESSAGE_LIST_FUNCTION);
        if (functionTemplate == null) {
            throw new ApplicationException(String.format("Function module %s is not available on %s", MESSAGE_LIST_FUNCTION, context.getAgentSystemId()));
        }
    }

    /**
     * The JCo class is loaded by name, so the service loads without JCo. A missing class surfaces
     * here as MissingDependenciesForDualStackRecordingException, before ping or polling do
     * anything else.
     */
    private Object getDestination(DualStackRfcContext context) throws Exception {
        Class<?> destinationManager;
        try {
            destinationManager = Class.forName("com.sap.conn.jco.JCoDestinationManager");
        } catch (ClassNotFoundException ex) {
            throw new MissingDependenciesForDualStackRecordingException();
        }
        try {
            // getDestination is static, so the receiver passed to invoke is null.
            return destinationManager.getMethod("getDestination", String.class).invoke(null, context.getDestinationName());
        } catch (InvocationTargetException ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Calls a public no-argument method looked up on the object's runtime class.
     */
    private static Object invoke(Object target, String methodName) throws Exception {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (InvocationTargetException ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Returns the cause when it is an Exception. An Error cause or a null cause leaves the wrapper
     * itself as the result.
     */
    private static Exception unwrap(InvocationTargetException ex) {
        return ex.getCause() instanceof Exception cause ? cause : ex;
    }
}
