/*
 * Fills an SMTP endpoint description from a Cloud SDK Destination. The authentication type is read
 * first, and it decides whether a user name and password, an OAuth token or no credentials are
 * read next. Port, host and sender address follow. Each missing required property throws an
 * exception at once, so fields set before the failing lookup stay set on the object. User name,
 * password and token are kept out of toString.
 */
package com.garravan.irt.email.domain;

import com.garravan.irt.email.constants.EmailConstants;
import com.sap.cloud.sdk.cloudplatform.connectivity.Destination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationProperty;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationServiceV1Response;

import io.vavr.control.Option;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class DestinationServiceEndpointDetails {

    private String destinationHost;

    private String mailFrom;

    private Integer destinationPort;

    private AuthenticationType authenticationType;

    @ToString.Exclude
    private String userName;

    @ToString.Exclude
    private String password;

    @ToString.Exclude
    private String token;

    /**
     * This method populates the class variables by fetching their respective values from the destination object.
     *
     *
     * @param destination - the destination object to read from
     */
    public void populateDestinationServiceEndpointDetailsFromDestination(final Destination destination) {
        Option<Object> optAuth = destination.get(EmailConstants.AUTHENTICATION);
        String auth = (String) optAuth.getOrNull();

        // The value must match SUPPORTED_AUTH_TYPES exactly, so "basicauthentication" is rejected
        // here even though fromName would accept it. A non-String value fails earlier, at the
        // cast, with ClassCastException.
        if (optAuth.isDefined() && EmailConstants.SUPPORTED_AUTH_TYPES.contains(auth)) {
            setAuthenticationType(AuthenticationType.fromName(auth));
        } else {
            throw new IllegalArgumentException("authentication type is not valid from destination service");
        }

        // NO_AUTHENTICATION reads no credentials. userName, password and token keep their current
        // values, which are null on a freshly constructed object.
        if (getAuthenticationType().equals(AuthenticationType.BASIC_AUTHENTICATION)) {
            setLocalServerAuthCredentials(destination);
        } else if (getAuthenticationType().equals(AuthenticationType.OAUTH2_CLIENT_CREDENTIALS)) {
            setOauthToken(destination);
        }

        Option<Object> optDestinationPort = destination.get(EmailConstants.MAIL_SMTP_PORT);
        if (optDestinationPort.isDefined()) {
            Object destinationPort = optDestinationPort.get();
            // Any value type is accepted through its string form, so both "587" and 587 become
            // 587. Non-numeric text throws NumberFormatException.
            setDestinationPort(Integer.parseInt(String.valueOf(destinationPort)));
        } else {
            throw new IllegalArgumentException("port cannot be retrieved from destination service");
        }

        Option<Object> optDestinationHost = destination.get(EmailConstants.MAIL_SMTP_HOST);
        if (optDestinationHost.isDefined()) {
            Object destinationHost = optDestinationHost.get();
            setDestinationHost(String.valueOf(destinationHost));
        } else {
            throw new IllegalArgumentException("host cannot be retrieved from destination service");
        }

        Option<Object> optSenderEmailAddress = destination.get(EmailConstants.MAIL_SMTP_FROM);
        if (optSenderEmailAddress.isDefined()) {
            Object senderEmailAddress = optSenderEmailAddress.get();
            setMailFrom(String.valueOf(senderEmailAddress));
        } else {
            throw new IllegalArgumentException("sender email cannot be retrieved from destination service");
        }

    }

    /**
     * Both properties are required, and each value is cast to String. If the user name is missing,
     * the exception is thrown before the password is read.
     */
    private void setLocalServerAuthCredentials(final Destination destination) {
        Option<Object> optLocalServerUserName = destination.get(EmailConstants.LOCAL_MAIL_SERVER_USER);
        if (optLocalServerUserName.isDefined()) {
            Object localServerUserName = optLocalServerUserName.get();
            setUserName((String) localServerUserName);
        } else {
            throw new IllegalArgumentException("user name cannot be retrieved from destination service");
        }

        Option<Object> optLocalServerPassword = destination.get(EmailConstants.LOCAL_MAIL_SERVER_PASSWORD);
        if (optLocalServerPassword.isDefined()) {
            Object localServerPassword = optLocalServerPassword.get();
            setPassword((String) localServerPassword);
        } else {
            throw new IllegalArgumentException("password cannot be retrieved from destination service");
        }
    }

    private void setOauthToken(final Destination destination) {
        // Takes only the first token in the AUTH_TOKENS list and reads its value. If the property
        // is absent or the list is empty, this throws IllegalStateException rather than the
        // IllegalArgumentException used for the other properties.
        String token = destination.get(DestinationProperty.AUTH_TOKENS)
            .map(destinationAuthToken -> destinationAuthToken)
            .flatMap(tokens -> tokens.isEmpty() ? Option.none() : Option.of(tokens.get(0)))
            .map(authToken -> ((DestinationServiceV1Response.DestinationAuthToken) authToken).getValue())
            .getOrElseThrow(() -> new IllegalStateException("Auth token not found"));

        setToken(token);
    }

    /**
     * Each constant carries the exact authentication string that a destination uses for it.
     */
    public enum AuthenticationType {
        BASIC_AUTHENTICATION("BasicAuthentication"), NO_AUTHENTICATION("NoAuthentication"), OAUTH2_CLIENT_CREDENTIALS("OAuth2ClientCredentials");

        private final String name;

        AuthenticationType(String name) {
            this.name = name;
        }

        /**
         * Matches ignoring case, so "oauth2clientcredentials" returns OAUTH2_CLIENT_CREDENTIALS. A
         * name matching no constant throws IllegalArgumentException.
         */
        public static AuthenticationType fromName(String name) {
            for (AuthenticationType value : values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No constant with name " + name + " found");
        }

        public String getName() {
            return name;
        }
    }
}
