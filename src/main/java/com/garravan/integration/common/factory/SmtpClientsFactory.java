/*
 * Builds sockets that carry SMTP traffic to an on-premise mail server through the SOCKS5 proxy of
 * the bound connectivity service. The static factory method reads the proxy host and port once
 * from VCAP_SERVICES and keeps them as an unresolved address. Each call to
 * createAuthorizedSocks5ProxySocket then fetches a new client-credentials token and hands the
 * proxy address, the token and the location id to a new ConnectivitySocks5ProxySocket. That socket
 * does the SOCKS5 handshake only when its caller connects it.
 */
package com.garravan.integration.common.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.socket.ConnectivitySocks5ProxySocket;
import com.sap.cloud.security.xsuaa.tokenflows.TokenFlowException;
import com.sap.cloud.security.xsuaa.tokenflows.XsuaaTokenFlows;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates sockets for SMTP traffic from SAP BTP to an on-premise mail server, through the SOCKS5
 * proxy of the connectivity service bound to the application (VCAP_SERVICES "connectivity").
 */
public class SmtpClientsFactory {

    /**
     * One mapper shared by all instances, used only to parse the VCAP_SERVICES JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Stored unresolved, so no DNS lookup happens when the factory is built.
     */
    private final InetSocketAddress proxyAddress;
    private final String locationId;
    private final XsuaaTokenFlows xsuaaTokenFlows;

    private SmtpClientsFactory(InetSocketAddress proxyAddress, String locationId, XsuaaTokenFlows xsuaaTokenFlows) {
        this.proxyAddress = proxyAddress;
        this.locationId = locationId;
        this.xsuaaTokenFlows = xsuaaTokenFlows;
    }

    /**
     * @param locationId      the Cloud Connector location id, may be blank
     * @param xsuaaTokenFlows token flows of the connectivity service credentials
     */
    public static SmtpClientsFactory getForBtpToOnPremiseIntegration(String locationId, XsuaaTokenFlows xsuaaTokenFlows) {
        // The environment is read again on each factory call, so every factory reflects the
        // binding at the time it was created.
        JsonNode credentials = readConnectivityCredentials();
        // path() never returns null, and asText() on a missing node gives an empty string, so a
        // missing host reaches the blank check below.
        String proxyHost = credentials.path("onpremise_proxy_host").asText();
        // asInt() gives 0 for a missing or non-numeric value, and the check below rejects it; a
        // numeric string such as "20004" is still parsed.
        int socksPort = credentials.path("onpremise_socks5_proxy_port").asInt();
        if (StringUtils.isBlank(proxyHost) || socksPort <= 0) {
            throw new ClientIntegrationException("Connectivity service binding has no SOCKS5 proxy host or port");
        }
        // createUnresolved does no lookup; the host is resolved later, once per socket.
        return new SmtpClientsFactory(InetSocketAddress.createUnresolved(proxyHost, socksPort), locationId, xsuaaTokenFlows);
    }

    /**
     * A new, not yet connected socket carrying a fresh access token.
     */
    public ConnectivitySocks5ProxySocket createAuthorizedSocks5ProxySocket() {
        String accessToken;
        try {
            // A new token is requested for every socket, so a socket never reuses a token fetched
            // for an earlier one.
            accessToken = xsuaaTokenFlows.clientCredentialsTokenFlow().execute().getAccessToken();
        } catch (TokenFlowException ex) {
            throw new ClientIntegrationException("Couldn't get an access token for the connectivity proxy", ex);
        }
        // Builds a resolved copy of the stored address, because Socket.connect rejects an
        // unresolved address with UnknownHostException.
        InetSocketAddress resolvedProxyAddress = new InetSocketAddress(proxyAddress.getHostString(), proxyAddress.getPort());
        return new ConnectivitySocks5ProxySocket(resolvedProxyAddress, accessToken, locationId);
    }

    /**
     * Reads the credentials of the first entry in the "connectivity" array of VCAP_SERVICES; a
     * missing "credentials" object gives a missing node, which later fails the host and port
     * check.
     */
    private static JsonNode readConnectivityCredentials() {
        String vcapServices = System.getenv("VCAP_SERVICES");
        if (StringUtils.isBlank(vcapServices)) {
            throw new ClientIntegrationException("VCAP_SERVICES is not set, the connectivity service is not bound");
        }
        try {
            JsonNode connectivity = OBJECT_MAPPER.readTree(vcapServices).path("connectivity");
            // A missing key gives a missing node, which is not an array, so an absent service and
            // an empty array end in the same exception.
            if (!connectivity.isArray() || connectivity.isEmpty()) {
                throw new ClientIntegrationException("No connectivity service is bound");
            }
            return connectivity.get(0).path("credentials");
        } catch (IOException ex) {
            throw new ClientIntegrationException("Couldn't read VCAP_SERVICES", ex);
        }
    }
}
