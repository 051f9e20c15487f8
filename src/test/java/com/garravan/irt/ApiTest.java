/*
 * Base class for HTTP tests against the running application on a random port. logIn runs before
 * every test and stores the bearer token that call attaches to each request. get, post, put and
 * delete wrap call and return only the JSON body, so a test that must check the status uses call
 * directly.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Base of the job tests: the whole application runs against PostgreSQL (and the stand-in program
 * of stubs/ for outside systems); each test logs in as the first local user and calls the REST API
 * over HTTP as the web UI does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTest {

    /** Where the stand-in program of stubs/ answers. */
    protected static final String STAND_IN = "127.0.0.1";
    /**
     * Port of the program listening at STAND_IN. Tests build agent URLs from these two constants.
     */
    protected static final int STAND_IN_PORT = 8099;

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    protected ObjectMapper objectMapper;

    @Value("${irt.initial-admin.email}")
    private String adminEmail;

    @Value("${irt.initial-admin.password}")
    private String adminPassword;

    /**
     * Token of the current test's login, set again before each test.
     */
    private String token;

    @BeforeEach
    void logIn() {
        ResponseEntity<JsonNode> response = restTemplate.postForEntity("/api/login",
            Map.of("email", adminEmail, "password", adminPassword), JsonNode.class);
        // A body without data.token yields an empty token, because path gives a missing node and
        // asText returns an empty string. The failure then shows up later as rejected calls.
        token = response.getBody().path("data").path("token").asText();
    }

    /**
     * Every request carries the JSON content type, including GET and DELETE with a null body.
     * Responses are read as JsonNode whatever the status, so error bodies come back too.
     */
    protected ResponseEntity<JsonNode> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return restTemplate.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    protected JsonNode get(String path) {
        return call(HttpMethod.GET, path, null).getBody();
    }

    protected JsonNode post(String path, Object body) {
        return call(HttpMethod.POST, path, body).getBody();
    }

    protected JsonNode put(String path, Object body) {
        return call(HttpMethod.PUT, path, body).getBody();
    }

    protected JsonNode delete(String path) {
        return call(HttpMethod.DELETE, path, null).getBody();
    }
}
