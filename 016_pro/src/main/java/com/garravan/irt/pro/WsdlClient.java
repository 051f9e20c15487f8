/*
 * Builds a repository read URL for one tracked object, fetches its WSDL over HTTP with basic
 * authentication from the agent, and returns the raw body bytes. A fresh client is created per
 * call from the injected factory and TLS strategy, and the response handler validates the status
 * and body before the bytes leave the method. Any failure along the way surfaces as a
 * ProApiException naming the object and its type.
 */
package com.garravan.irt.pro;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;
import com.garravan.irt.util.ProBaseClientUtils;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;

@Slf4j
@RequiredArgsConstructor
public class WsdlClient {

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    /**
     * The tracked object's name must hold at least two '|'-separated parts; StringUtils.split
     * drops empty tokens, so "A||B" still yields ["A","B"], while a name with one part fails on
     * nameParts[1] and ends up in the catch below.
     */
    public byte[] downloadWsdl(Agent agent, TrackedObject trackedObject) {
        try {
            String[] nameParts = StringUtils.split(trackedObject.getName(), "|");

            // The agent URL is used as given, so a trailing slash on it produces a double slash
            // before "rep".
            URIBuilder builder = new URIBuilder(String.format("%s/rep/read/ext", agent.getUrl()));
            builder.addParameter("method", "WSDL");
            builder.addParameter("TYPE", SimpleQueryRequestUtils.getXiTypeIdByObjectType(trackedObject.getObjectType()));
            // Only the first two name parts form KEY: "SI_Order|urn:a:b|extra" gives KEY
            // "SI_Order|urn:a:b"; URIBuilder percent-encodes the '|' and other reserved
            // characters.
            builder.addParameter("KEY", String.format("%s|%s", nameParts[0], nameParts[1]));
            builder.addParameter("VC", "SWC");
            builder.addParameter("SWCGUID", trackedObject.getSwcId());
            builder.addParameter("SP", "-1");
            builder.addParameter("UC", "true");
            builder.addParameter("release", "7.0");
            builder.addParameter("WSDL_SOAP_SERVER_FOR_OUTBOUND", "true");
            builder.addParameter("ADD_IFR_PROPERTIES", "false");
            builder.addParameter("WSDL_KIND", "portTypeBindingService");
            builder.addParameter("XSD_REMOVE_ALL_EMPTY_DOCU", "true");
            // These three are sent as empty values rather than left out, so the parameter names
            // still appear in the query string.
            builder.addParameter("WSDL_SERVICE_NAME", "");
            builder.addParameter("WSDL_PORT_NAMES", "");
            builder.addParameter("WSDL_PORT_LOCATIONS", "");

            // A new client is built on every download; the class holds no client between calls.
            HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
            HttpGet httpGet = new HttpGet(builder.build());
            httpGet.setHeader(ProBaseClientUtils.createBasicAuthHeader(agent));
            // With a response handler, the client consumes the entity and releases the connection
            // after the lambda returns or throws.
            return httpClient.execute(httpGet, response -> {
                // Any status other than 200, including other 2xx codes, is rejected, and the error
                // body is decoded as UTF-8 into the message.
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new ProApiException(String.format(
                            "Can't download wsdl for %s (%s). Code: %d, Message: %s",
                            trackedObject.getName(),
                            trackedObject.getObjectType(),
                            response.getCode(),
                            EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                    ));
                }
                byte[] wsdlPayload = EntityUtils.toByteArray(response.getEntity());
                // The UTF-8 decoding is used only to search for the login marker; the caller gets
                // the untouched bytes.
                String wsdlPayloadString = new String(wsdlPayload, StandardCharsets.UTF_8);
                // a login page may come back with a successful code when authentication fails
                if (wsdlPayloadString.contains("window.name=\"logonAppPage\"")) {
                    throw new ProApiException(String.format("Login page HTML was received instead of the actual WSDL. Please check your Agent credentials: %s", wsdlPayloadString));
                }
                return wsdlPayload;
            });
        } catch (Exception ex) {
            // Exceptions from splitting the name, building the URI or running the request are
            // wrapped here with the object's name and type, keeping the cause.
            throw new ProApiException(String.format("Can't download wsdl for %s (%s)",
                    trackedObject.getName(),
                    trackedObject.getObjectType()
            ), ex);
        }
    }
}
