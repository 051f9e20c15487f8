/*
 * Drives the administration REST endpoints end to end: users, log-in and credential changes, OAuth
 * client tokens, organization properties with a test e-mail, job information and audit search. The
 * inherited post, get, put and delete helpers return the parsed JSON answer. The raw restTemplate
 * is used where a status code, a different bearer token or no session at all is what the test
 * checks. Addresses carry random UUIDs so that repeated runs never meet data from an earlier run.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 2 to 5 of the administration area: users and log-in, organization settings with the test
 * e-mail through the mail stand-in, background-job information and the audit log.
 */
class AdministrationJobsTest extends ApiTest {

    @Test
    void createdUserCanLogInAndAnEmptyEmailIsRefused() {
        // The random UUID makes the address unique, so a rerun against the same database does not
        // hit an existing user.
        String email = "anna-" + UUID.randomUUID() + "@example.com";
        JsonNode created = post("/api/user", Map.of("email", email, "name", "Anna", "password", "Secret123!",
            "active", true, "userRoles", List.of("IRTOperator")));
        assertThat(created.path("message").asText()).contains(email);
        // The refusal arrives in the message field of the answer. This payload also has no
        // password, and the one message covers both fields.
        assertThat(post("/api/user", Map.of("email", "", "name", "Nobody", "userRoles", List.of())).path("message").asText())
            .isEqualTo("E-mail and password of the user must not be empty");

        assertThat(get("/api/users").path("data").path("users").findValuesAsText("email")).contains(email);
        // Log-in needs no session, so the bare restTemplate is used. The token it returns later
        // serves as Anna's own bearer token.
        JsonNode login = restTemplate.postForObject("/api/login", Map.of("email", email, "password", "Secret123!"), JsonNode.class);
        assertThat(login.path("data").path("token").asText()).isNotBlank();
        assertThat(restTemplate.postForEntity("/api/login", Map.of("email", email, "password", "wrong"), JsonNode.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);

        // The user id is not read from the create answer; it is found in the user list by matching
        // the e-mail. If the new user is missing, orElseThrow fails the test.
        String id = get("/api/users").path("data").path("users").findParents("email").stream()
            .filter(user -> email.equals(user.path("email").asText())).findFirst().orElseThrow().path("id").asText();
        // The update sends the full user with a new name and role, and the answer carries the
        // stored user.
        assertThat(put("/api/user", Map.of("id", id, "email", email, "name", "Anna B", "active", true, "userRoles", List.of("IRTManager")))
            .path("data").path("user").path("name").asText()).isEqualTo("Anna B");
        // An unknown role name is refused with a message that repeats the name.
        assertThat(put("/api/user", Map.of("id", id, "email", email, "userRoles", List.of("NoSuchRole"))).path("message").asText())
            .isEqualTo("Unknown user role: NoSuchRole");
        HttpHeaders anna = new HttpHeaders();
        anna.setBearerAuth(login.path("data").path("token").asText());
        Map<String, String> credentials = Map.of("email", email, "password", "Changed456!");
        // Under Anna's own token the credential change is accepted with 200.
        assertThat(restTemplate.exchange("/api/user/update-credentials", HttpMethod.PUT, new HttpEntity<>(credentials, anna), JsonNode.class)
            .getStatusCode()).isEqualTo(HttpStatus.OK);
        // The same change sent through the helper's session, which is not Anna's, is refused by
        // message.
        assertThat(put("/api/user/update-credentials", credentials).path("message").asText()).isEqualTo("Users can change only their own credentials");
        // Logging in with the changed password answers 200, which proves that the earlier change
        // under Anna's token was stored.
        assertThat(restTemplate.postForEntity("/api/login", credentials, JsonNode.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void deletedOauthClientsTokenIsRefused() {
        // The answer's data holds the new client's clientId and clientSecret, which serve as HTTP
        // Basic credentials for the token request.
        JsonNode client = post("/api/irt-oauth-client", Map.of("clientName", "ops-client", "roles", List.of("IRTAdmin"))).path("data");
        HttpHeaders form = new HttpHeaders();
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        form.setBasicAuth(client.path("clientId").asText(), client.path("clientSecret").asText());
        // A client_credentials grant sent as an urlencoded form; LinkedMultiValueMap is the form
        // body type that form encoding expects.
        String token = restTemplate.postForObject("/oauth/token", new HttpEntity<>(new LinkedMultiValueMap<>(
            Map.of("grant_type", List.of("client_credentials"))), form), JsonNode.class).path("access_token").asText();
        HttpHeaders bearer = new HttpHeaders();
        bearer.setBearerAuth(token);
        assertThat(restTemplate.exchange("/api/irt-oauth-client", HttpMethod.GET, new HttpEntity<>(bearer), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // Deleting the client also stops tokens it already holds: the same bearer token now gets
        // 401.
        delete("/api/irt-oauth-client/" + client.path("clientId").asText());
        assertThat(restTemplate.exchange("/api/irt-oauth-client", HttpMethod.GET, new HttpEntity<>(bearer), String.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);
        // Deleting an unknown client id answers with a not-found message that names the id.
        assertThat(delete("/api/irt-oauth-client/no-such-client").path("message").asText()).isEqualTo("OAuth client no-such-client not found");
    }

    @Test
    void apiRefusesCallsWithoutSession() {
        // A call with no Authorization header at all answers 401.
        assertThat(restTemplate.getForEntity("/api/users", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void propertiesAreStoredAndTheTestEmailReachesTheMailServer() {
        // Properties are posted as string values, and each one is read back by its own key.
        post("/api/properties", Map.of("alertsLifetimePeriod", "5", "enableGarravanBot", "true"));
        assertThat(get("/api/properties/alertsLifetimePeriod").path("data").path("value").asText()).isEqualTo("5");

        String recipient = "ops-" + UUID.randomUUID() + "@example.com";
        // The test mail goes to the SMTP server on STAND_IN, port 3025, with user and password
        // irt.
        JsonNode result = post("/api/properties/test-email-integration", Map.of("emailTo", recipient, "emailFrom", "irt@localhost",
            "mailProtocol", "smtp", "smtpHost", STAND_IN, "smtpPort", 3025, "smtpUsername", "irt", "smtpPassword", "irt"));
        assertThat(result.path("data").path("success").asBoolean()).isTrue();
        // A separate RestTemplate is used because the mailbox listing lives on STAND_IN, outside
        // the application's base URL. The recipient's random address proves that this very mail
        // arrived.
        JsonNode mails = new RestTemplate().getForObject("http://" + STAND_IN + ":" + STAND_IN_PORT + "/stub/mails", JsonNode.class);
        assertThat(mails.findValuesAsText("to")).contains(recipient);

        // Without smtpHost the check reports success false in data instead of an error answer.
        JsonNode missingHost = post("/api/properties/test-email-integration", Map.of("emailTo", recipient, "mailProtocol", "smtp"));
        assertThat(missingHost.path("data").path("success").asBoolean()).isFalse();
    }

    @Test
    void jobsInfoListsTheScheduledJobs() {
        // The scheduled job AlertsCleaner must appear among the listed job titles.
        assertThat(get("/api/utils/jobs/info").path("data").findValuesAsText("jobTitle")).contains("AlertsCleaner");
    }

    @Test
    void auditSearchAnswersForTheOrganization() {
        // A list holding one empty filter map is enough for the search to answer 200.
        assertThat(call(HttpMethod.POST, "/api/audit/search", List.of(Map.of())).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/api/audit/possibleValues").path("data").isObject()).isTrue();
    }
}
