/*
 * Logs an agent's user into the admin web application on the agent's host by replaying the browser
 * form login. A GET of the login page yields the hidden j_salt value, which is posted back with
 * the username, the decrypted password and fixed form fields. The response page is then checked
 * for an error bar. A normal return means no error bar was found, and every failure surfaces as a
 * LoginHttpClientException.
 */
package com.garravan.irt.pro.integration.client;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LoginHttpClient {

    private static final String ADMIN_LOGIN_RESOURCE = "/webdynpro/dispatcher/sap.com/com.sap.xi.adminweb/AdminApp?saml2=disabled";

    private static final String USER_ACCOUNT_LOCKED_LABEL = "User account locked";

    private final HttpClientsFactory httpClientsFactory;

    public LoginHttpClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    public void login(Agent agent) {
        try {
            // One client serves both the GET and the POST and is closed when the block ends, so
            // any state it holds between the two requests stays inside this one login call.
            try (CloseableHttpClient closeableHttpClient =
                         httpClientsFactory.getHttpClientBuilder(false)
                                 .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 " +
                                         "(KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                                 .build()) {

                String targetHostUrl = agent.getProtocol() + "://" + agent.getHost() + ":" + agent.getPort();

                HttpGet httpGetRequest = new HttpGet(targetHostUrl + ADMIN_LOGIN_RESOURCE);

                String adminPage = closeableHttpClient.execute(httpGetRequest, response -> EntityUtils.toString(response.getEntity()));

                Document adminPageDocument = Jsoup.parse(adminPage);

                Element saltElement = adminPageDocument.selectFirst("input[name=j_salt]");

                // The form cannot be submitted without the salt, so a page that lacks the j_salt
                // input fails here, before any credentials are sent.
                if (saltElement == null) {
                    throw new LoginHttpClientException("Unable to retrieve j_salt");
                }

                String salt = saltElement.attr("value");

                HttpPost httpPostRequest = new HttpPost(targetHostUrl + ADMIN_LOGIN_RESOURCE);

                List<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("no_cert_storing", "on"));
                nameValuePairs.add(new BasicNameValuePair("j_salt", salt));
                nameValuePairs.add(new BasicNameValuePair("j_username", agent.getUsername()));
                GarravanCipher garravanCipher = GarravanCipher.create();
                // The stored password is encrypted, so it is decrypted only here, just before it
                // goes into the form.
                nameValuePairs.add(new BasicNameValuePair("j_password", garravanCipher.decrypt(agent.getPassword())));
                nameValuePairs.add(new BasicNameValuePair("uidPasswordLogon", "Log On"));

                httpPostRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                String loginResponsePage = closeableHttpClient.execute(httpPostRequest, response -> EntityUtils.toString(response.getEntity()));

                Document loginResponseDocument = Jsoup.parse(loginResponsePage);

                // The HTTP status of the POST is not checked. The presence of this error bar div
                // is the only failure signal, and its absence counts as success.
                Element errorElement = loginResponseDocument.selectFirst("div.urMsgBarErr");

                if (errorElement != null) {
                    String errorAsText = errorElement.text().trim();
                    // A substring match on the label marks the exception as locked. Any other
                    // error text becomes the message, with locked set to false.
                    if (errorAsText.contains(USER_ACCOUNT_LOCKED_LABEL)) {
                        throw new LoginHttpClientException(USER_ACCOUNT_LOCKED_LABEL, true);
                    }
                    throw new LoginHttpClientException(errorAsText, false);
                }
            }
        } catch (LoginHttpClientException ex) {
            // Rethrown unchanged so that the generic catch below does not wrap a specific login
            // error.
            throw ex;
        } catch (Exception e) {
            // Network, parsing and decryption failures are wrapped here, with the original kept as
            // the cause.
            throw new LoginHttpClientException("Error occurred during login;", e);
        }
    }
}
