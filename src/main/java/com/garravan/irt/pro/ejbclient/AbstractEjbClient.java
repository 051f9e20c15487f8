/*
 * Gives subclasses the two steps for reaching PI/PO EJBs. getInitialContext builds a P4 JNDI
 * context from the agent's connection properties. One of the session methods then looks up the
 * Directory or Repository application in that context. The context must come from
 * getInitialContext first, and the caller owns and closes it. Authentication or permission
 * failures of the lookup become UserAuthenticationException naming the user and the application.
 */
package com.garravan.irt.pro.ejbclient;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.sap.aii.ib.core.login.UserAuthenticationException;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Base of the clients that call PI/PO registry EJBs. The beans are reached by JNDI through the
 * SAP P4 naming provider at {host}:{P4 port} of the agent, logged on with the agent's user. The P4
 * port follows the standard NetWeaver layout: HTTP port 5NN00 gives P4 port 5NN04.
 */
public abstract class AbstractEjbClient {

    /**
     * SAP's JNDI factory class. It must be on the classpath, because new InitialContext loads it
     * at once and otherwise throws a NamingException.
     */
    private static final String INITIAL_CONTEXT_FACTORY = "com.sap.engine.services.jndi.InitialContextFactoryImpl";
    /**
     * Added to the agent's HTTP port: "50100" parses to 50100 and becomes 50104.
     */
    private static final int P4_PORT_OFFSET = 4;

    /**
     * JNDI names passed to openApplicationSession. An unknown name throws NameNotFoundException,
     * which is not mapped and propagates.
     */
    private static final String INTEGRATION_DIRECTORY_APPLICATION = "sap.com/com.sap.xi.directory";
    private static final String REPOSITORY_APPLICATION = "sap.com/com.sap.xi.repository";

    /**
     * A new context per call; the caller closes it.
     */
    protected InitialContext getInitialContext(Agent agent) throws NamingException {
        // Every call re-reads the agent, so changed connection data is picked up on the next
        // context.
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // A null port or one that isn't a plain integer makes parseInt throw NumberFormatException
        // before any connection is tried.
        int p4Port = Integer.parseInt(connectionProperties.getPort()) + P4_PORT_OFFSET;

        // A Hashtable, because the InitialContext constructor takes one.
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
        // Host and computed P4 port are joined as host:port; for example, "pihost" and 50104 give
        // "pihost:50104".
        environment.put(Context.PROVIDER_URL, connectionProperties.getHost() + ":" + p4Port);
        environment.put(Context.SECURITY_PRINCIPAL, connectionProperties.getUsername());
        environment.put(Context.SECURITY_CREDENTIALS, connectionProperties.getPassword());
        // The password stays in the environment of the returned context for as long as the caller
        // keeps it.
        return new InitialContext(environment);
    }

    /**
     * Opens the user's session on the Integration Directory application of the context and
     * returns the application's naming context.
     */
    protected Object getSessionForIntegrationDirectoryEjbInterfaces(InitialContext initialContext) throws NamingException, UserAuthenticationException {
        return openApplicationSession(initialContext, INTEGRATION_DIRECTORY_APPLICATION);
    }

    /**
     * Opens the user's session on the Enterprise Services Repository application of the context
     * and returns the application's naming context.
     */
    protected Object getSessionForEnterpriseServiceRepositoryEjbInterfaces(InitialContext initialContext) throws NamingException, UserAuthenticationException {
        return openApplicationSession(initialContext, REPOSITORY_APPLICATION);
    }

    /**
     * Rejected credentials or missing rights become UserAuthenticationException; any other naming
     * failure propagates.
     */
    private Object openApplicationSession(InitialContext initialContext, String applicationName) throws NamingException, UserAuthenticationException {
        try {
            // The lookup is where credentials are first checked, so both rejected logons and
            // missing rights surface here.
            return initialContext.lookup(applicationName);
        } catch (AuthenticationException | NoPermissionException ex) {
            // The message reads the user back from the context environment, so it names the user
            // that was sent. The original naming exception is kept as the cause.
            throw new UserAuthenticationException(
                String.format("User %s couldn't open a session on %s: %s", initialContext.getEnvironment().get(Context.SECURITY_PRINCIPAL), applicationName, ex.getMessage()),
                ex
            );
        }
    }
}
