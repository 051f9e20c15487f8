/*
 * Fetches the status of every channel from a remote system over HTTP and returns them as
 * ChannelType objects. getAllChannels builds a GET URL with wildcard party, service and channel
 * filters, adds a Basic Authorization header through addAuthHeader, runs the request on a client
 * made for this call, and hands the XML body to parseChannelList. parseChannelList strips the
 * DOCTYPE and unmarshals the body into ChannelsType. Once the client exists, it is closed in the
 * finally block on every path.
 */
package com.garravan.irt.pro.channeladminservlet;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.utils.HttpClientUtils;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelType;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelsType;
import com.garravan.irt.pro.exception.ProApiException;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.xml.transform.StringSource;

@Slf4j
public class ChannelAdminServletClient {

    private static final String CHANNEL_ADMIN_SERVLET_PATH = "/AdapterFramework/ChannelAdminServlet";

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    public ChannelAdminServletClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * Fetch all configured channels from target XI system
     */
    public List<ChannelType> getAllChannels(ConnectionProperties xiSystemConnectionProperties) {
        log.debug("#getAllChannels");

        URIBuilder uriBuilder = new URIBuilder();
        // The scheme is lower-cased, so "HTTPS" becomes "https".
        uriBuilder.setScheme(xiSystemConnectionProperties.getProtocol().toLowerCase());
        uriBuilder.setHost(xiSystemConnectionProperties.getHost());
        // A non-numeric port throws NumberFormatException here. This happens before the try block,
        // so it is not wrapped in ProApiException.
        uriBuilder.setPort(Integer.parseInt(xiSystemConnectionProperties.getPort()));
        uriBuilder.setPath(CHANNEL_ADMIN_SERVLET_PATH);
        // party=*, service=*, channel=* -> match all parties, services and channels
        uriBuilder.addParameter("party", "*");
        uriBuilder.addParameter("service", "*");
        uriBuilder.addParameter("channel", "*");
        // action=status -> only read the channel status
        uriBuilder.addParameter("action", "status");

        // Each call makes its own client from the injected factory and closes it in finally, so no
        // connection state carries over between calls.
        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);

        try {
            URI uri = uriBuilder.build();
            HttpGet httpGet = new HttpGet(uri.toString());
            addAuthHeader(xiSystemConnectionProperties, httpGet);

            String xmlResponse = httpClient.execute(httpGet, response -> {
                // The body is read before the status check so that a non-200 error message can
                // include the server's response text.
                String stringContent = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (response.getCode() != 200) {
                    throw new ProApiException(String.format("Couldn't read by %s. Code: %d, Response: %s",
                        uri, response.getCode(), stringContent));
                }
                return stringContent;
            });
            return parseChannelList(xmlResponse);
        } catch (URISyntaxException | IOException | JAXBException e) {
            // URI, I/O and unmarshalling failures are all rethrown as ProApiException, so callers
            // handle a single exception type.
            throw new ProApiException(e);
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    private void addAuthHeader(ConnectionProperties xiSystemConnectionProperties, HttpRequest httpRequest) {
        String userToken = xiSystemConnectionProperties.getUsername() + ":" + xiSystemConnectionProperties.getPassword();
        // The header value is Base64 of "username:password". For example, "a:b" encodes to "YTpi".
        // getBytes() uses the platform default charset.
        httpRequest.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes()));
    }

    private List<ChannelType> parseChannelList(String xmlResponse) throws JAXBException {
        // remove the DTD declaration before unmarshalling
        xmlResponse = xmlResponse.replaceAll("<!DOCTYPE[^>]*>", "");

        JAXBContext jc = JAXBContext.newInstance(ChannelsType.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        StringSource stringSource = new StringSource(xmlResponse);

        // Unmarshalling with an explicit declared type maps the root element onto ChannelsType
        // whatever its name.
        JAXBElement<ChannelsType> element = unmarshaller.unmarshal(stringSource, ChannelsType.class);
        // getChannel creates and returns an empty list when the response held no Channel elements.
        return element.getValue().getChannels().getChannel();
    }
}
