/*
 * Callers pass a RequestContext, an IntegrationApi and an already encoded path. buildUri picks the
 * web or public base URL, createAuthHeaders adds basic or bearer credentials, and exchange sends
 * the call, adding a CSRF token first when the method modifies data. Answers come back as strings
 * that readTree, readList and readEntity turn into entity classes through the shared
 * OBJECT_MAPPER. The bean keeps two caches shared by all its callers, one for OAuth access tokens
 * and one for CSRF headers. evictAccessToken and evictCsrfTokens let callers drop entries.
 */
package com.garravan.integration.common.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * The HTTP plumbing shared by the CPI, TPM, API Management and Event Mesh clients: URLs from the
 * {@link RequestContext}, basic or OAuth client credentials authentication, CSRF tokens for
 * modifying calls, and JSON reading (OData v2 "d"/"results" envelopes included).
 * <p>
 * CSRF: for POST/PUT/PATCH/DELETE a token is fetched with GET {api root}/ and header
 * "X-CSRF-Token: Fetch"; the returned X-CSRF-Token header and cookies go with the modifying call.
 * They are kept per API root and user and reused until the server answers 403 with
 * "X-CSRF-Token: Required" (then fetched again and the call repeated once) or until
 * {@link #evictCsrfTokens} drops them.
 * OAuth: POST {oauthUrl} with grant_type=client_credentials and basic clientId:clientSecret,
 * answer {"access_token": ..., "expires_in": seconds}.
 */
@Slf4j
@Component
public class IntegrationRestClient {

    /**
     * Unknown JSON properties are skipped, and every Date property goes through
     * ODataDateDeserializer, so entity classes need no per-field date handling.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .registerModule(new SimpleModule().addDeserializer(Date.class, new ODataDateDeserializer()));

    private static final String CSRF_HEADER = "X-CSRF-Token";
    /**
     * Tokens are renewed this many milliseconds before they expire.
     */
    private static final long TOKEN_EXPIRY_MARGIN_MILLIS = 60_000;

    private final RestTemplate restTemplate;
    /**
     * Keyed by accessTokenCacheKey (token URL and client id). It is shared by all callers of this
     * bean, so contexts with the same client reuse one token.
     */
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    /**
     * Keyed by csrfCacheKey. Each value holds the X-CSRF-Token and Cookie headers that are copied
     * into every modifying call for that API root and principal.
     */
    private final Map<String, HttpHeaders> csrfTokens = new ConcurrentHashMap<>();

    public IntegrationRestClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        // Uses the cloud factory with trustAllCertificates false, i.e. the JVM's default trust
        // store. The RestTemplate's default error handler turns 4xx and 5xx answers into
        // exceptions.
        this.restTemplate = httpClientsFactory.createRestTemplate(false);
    }

    /**
     * Encodes one path segment or OData key value (single quotes doubled as OData requires).
     */
    public static String encodeKey(String value) {
        // Example: a'b c becomes a''b c after quote doubling, then a''b%20c, because path segment
        // encoding keeps the quote but encodes the space.
        return UriUtils.encodePathSegment(StringUtils.replace(value, "'", "''"), StandardCharsets.UTF_8);
    }

    public static String encodeQueryParam(String value) {
        return UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8);
    }

    /**
     * @param pathAndQuery already encoded path below the API root, starting with "/", with an
     *                     optional query
     */
    public URI buildUri(RequestContext requestContext, IntegrationApi api, String pathAndQuery) {
        // Example: with root /api/v1 and path /IntegrationPackages?$top=1, the URI is the base URL
        // + /api/v1/IntegrationPackages?$top=1. Nothing is encoded here, so an unencoded path
        // makes URI.create throw IllegalArgumentException.
        String baseUrl = api.isWebApi() ? requestContext.resolveWebApiBaseUrl() : requestContext.resolvePublicApiBaseUrl();
        return URI.create(baseUrl + api.getRootPath() + pathAndQuery);
    }

    public JsonNode getJson(RequestContext requestContext, IntegrationApi api, String pathAndQuery) {
        // An empty body parses as an empty object rather than failing, because readTree
        // substitutes {}.
        return readTree(getString(requestContext, api, pathAndQuery));
    }

    public String getString(RequestContext requestContext, IntegrationApi api, String pathAndQuery) {
        return exchange(requestContext, api, HttpMethod.GET, pathAndQuery, null, null).getBody();
    }

    public byte[] getBytes(RequestContext requestContext, IntegrationApi api, String pathAndQuery) {
        URI uri = buildUri(requestContext, api, pathAndQuery);
        HttpHeaders headers = createAuthHeaders(requestContext, api);
        // Binary reads bypass exchange, so no JSON Accept header and no CSRF token are sent.
        headers.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
        log.debug("GET {}", uri);
        return restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }

    /**
     * Sends a JSON body (an object serialized with {@link #OBJECT_MAPPER}, a JSON string or null).
     */
    public ResponseEntity<String> sendJson(RequestContext requestContext, IntegrationApi api, HttpMethod method,
                                           String pathAndQuery, Object body) {
        // A String is taken as ready JSON and sent unchanged; serializing it again would wrap it
        // in quotes.
        String json = body == null || body instanceof String ? (String) body : writeJson(body);
        return exchange(requestContext, api, method, pathAndQuery, json, MediaType.APPLICATION_JSON);
    }

    /**
     * Calls the API with authentication, JSON accepted, and a CSRF token for modifying methods.
     * HTTP errors are thrown as Spring's HttpClientErrorException / HttpServerErrorException.
     */
    public <T> ResponseEntity<String> exchange(RequestContext requestContext, IntegrationApi api, HttpMethod method,
                                               String pathAndQuery, T body, MediaType contentType) {
        URI uri = buildUri(requestContext, api, pathAndQuery);
        HttpHeaders headers = createAuthHeaders(requestContext, api);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (contentType != null) {
            headers.setContentType(contentType);
        }
        // Reading calls need no CSRF token and are never retried.
        if (method == HttpMethod.GET || method == HttpMethod.HEAD) {
            log.debug("{} {}", method, uri);
            return restTemplate.exchange(uri, method, new HttpEntity<>(body, headers), String.class);
        }
        // The token comes from the cache or from a fetch here. Its headers overwrite any with the
        // same names.
        addCsrfToken(requestContext, api, headers);
        log.debug("{} {}", method, uri);
        try {
            return restTemplate.exchange(uri, method, new HttpEntity<>(body, headers), String.class);
        } catch (HttpClientErrorException.Forbidden ex) {
            // Only a 403 whose X-CSRF-Token header says Required is treated as a stale token. Any
            // other 403 reaches the caller unchanged.
            if (ex.getResponseHeaders() == null || !"Required".equalsIgnoreCase(ex.getResponseHeaders().getFirst(CSRF_HEADER))) {
                throw ex;
            }
            log.debug("CSRF token for {} expired, fetching a new one", uri);
            // The stale entry must go first; otherwise addCsrfToken would copy the same cached
            // token back. The second attempt is not caught, so a further 403 propagates.
            csrfTokens.remove(csrfCacheKey(requestContext, api));
            addCsrfToken(requestContext, api, headers);
            return restTemplate.exchange(uri, method, new HttpEntity<>(body, headers), String.class);
        }
    }

    /**
     * Authorization header for the API: basic with the connection user for web APIs and BASIC
     * contexts, bearer token of the client credentials flow for OAUTH contexts.
     */
    public HttpHeaders createAuthHeaders(RequestContext requestContext, IntegrationApi api) {
        HttpHeaders headers = new HttpHeaders();
        // A null authenticationType is not OAUTH, so it gets basic authentication. Web APIs use
        // basic even for OAUTH contexts.
        if (!api.isWebApi() && requestContext.getAuthenticationType() == AuthenticationType.OAUTH) {
            headers.setBearerAuth(getAccessToken(requestContext));
        } else {
            // A null user or password becomes an empty string, so this header is always set.
            headers.setBasicAuth(
                StringUtils.defaultString(requestContext.getUsername()),
                StringUtils.defaultString(requestContext.getPassword()),
                StandardCharsets.UTF_8
            );
        }
        return headers;
    }

    /**
     * Adds the CSRF token of the API root and user, with the session cookies the server set, to the
     * given headers; the token is fetched with GET {api root}/ when none is kept yet.
     */
    public void addCsrfToken(RequestContext requestContext, IntegrationApi api, HttpHeaders headers) {
        String cacheKey = csrfCacheKey(requestContext, api);
        HttpHeaders csrfHeaders = csrfTokens.get(cacheKey);
        // On a miss, the token is fetched from the API root with the same authentication as the
        // call. The result is stored even when it holds neither a token nor a cookie.
        if (csrfHeaders == null) {
            csrfHeaders = new HttpHeaders();
            addCsrfToken(buildUri(requestContext, api, "/"), createAuthHeaders(requestContext, api), csrfHeaders);
            csrfTokens.put(cacheKey, csrfHeaders);
        }
        // put replaces existing values. On the retry in exchange, the new token and cookies
        // therefore supersede the old ones instead of being added beside them.
        csrfHeaders.forEach(headers::put);
    }

    /**
     * Drops the kept CSRF tokens (and their session cookies) of the context's public and web API
     * hosts, for every user.
     */
    public void evictCsrfTokens(RequestContext requestContext) {
        String webApiBaseUrl = requestContext.resolveWebApiBaseUrl();
        String publicApiBaseUrl = requestContext.resolvePublicApiBaseUrl();
        // Keys are the root URI, which ends in a slash, followed by |principal. Matching the base
        // URL plus a slash therefore covers every API root and principal on that host, and a blank
        // base URL matches nothing.
        csrfTokens.keySet().removeIf(key -> StringUtils.isNotEmpty(webApiBaseUrl) && key.startsWith(webApiBaseUrl + "/")
            || StringUtils.isNotEmpty(publicApiBaseUrl) && key.startsWith(publicApiBaseUrl + "/"));
    }

    /**
     * Sends GET fetchUri with "X-CSRF-Token: Fetch" and the given authentication headers, then
     * copies the returned token and session cookies into targetHeaders.
     */
    public void addCsrfToken(URI fetchUri, HttpHeaders authHeaders, HttpHeaders targetHeaders) {
        HttpHeaders fetchHeaders = new HttpHeaders();
        fetchHeaders.addAll(authHeaders);
        fetchHeaders.set(CSRF_HEADER, "Fetch");
        ResponseEntity<String> response = restTemplate.exchange(fetchUri, HttpMethod.GET, new HttpEntity<>(fetchHeaders), String.class);
        String token = response.getHeaders().getFirst(CSRF_HEADER);
        // A blank or absent token is not copied, but the cookies still are.
        if (StringUtils.isNotBlank(token)) {
            targetHeaders.set(CSRF_HEADER, token);
        }
        List<String> cookies = new ArrayList<>();
        for (String setCookie : response.getHeaders().getOrEmpty(HttpHeaders.SET_COOKIE)) {
            // Only the name=value part of each Set-Cookie is kept; for example, a=1; Path=/;
            // HttpOnly becomes a=1. All kept parts are joined into one Cookie header.
            cookies.add(StringUtils.substringBefore(setCookie, ";"));
        }
        if (!cookies.isEmpty()) {
            targetHeaders.set(HttpHeaders.COOKIE, String.join("; ", cookies));
        }
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Access token of the context's OAuth client, cached until shortly before it expires.
     */
    public String getAccessToken(RequestContext requestContext) {
        String cacheKey = accessTokenCacheKey(requestContext);
        AccessToken cached = accessTokens.get(cacheKey);
        // expiresAt already has the margin subtracted, so a token is used only while more than a
        // minute of its lifetime is left.
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            return cached.value();
        }
        if (StringUtils.isBlank(requestContext.getOauthUrl())) {
            throw new ClientIntegrationException("OAuth authentication is configured but the token URL is empty");
        }
        HttpHeaders headers = new HttpHeaders();
        // The client id and secret go as basic credentials; the form carries only the grant type.
        headers.setBasicAuth(requestContext.getClientId(), StringUtils.defaultString(requestContext.getClientSecret()), StandardCharsets.UTF_8);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        String response = restTemplate.postForObject(URI.create(requestContext.getOauthUrl()), new HttpEntity<>(form, headers), String.class);
        JsonNode tokenNode = readTree(response);
        String accessToken = tokenNode.path("access_token").asText(null);
        if (StringUtils.isBlank(accessToken)) {
            throw new ClientIntegrationException("Token endpoint " + requestContext.getOauthUrl() + " returned no access_token");
        }
        // Example: expires_in 3600 gives 3,600,000 ms, so the token is reused for 59 minutes. A
        // missing expires_in counts as 0, which puts expiresAt a minute in the past, so every call
        // requests a new token.
        long expiresInMillis = tokenNode.path("expires_in").asLong(0) * 1000;
        accessTokens.put(cacheKey, new AccessToken(accessToken, System.currentTimeMillis() + expiresInMillis - TOKEN_EXPIRY_MARGIN_MILLIS));
        return accessToken;
    }

    /**
     * Drops the cached access token of the context's OAuth client, so the next call requests a new
     * one with the context's current credentials.
     */
    public void evictAccessToken(RequestContext requestContext) {
        accessTokens.remove(accessTokenCacheKey(requestContext));
    }

    private static String accessTokenCacheKey(RequestContext requestContext) {
        // Contexts with the same token URL and client id share one token whatever their secret,
        // which is why evictAccessToken is needed after a secret changes.
        return requestContext.getOauthUrl() + "|" + requestContext.getClientId();
    }

    private String csrfCacheKey(RequestContext requestContext, IntegrationApi api) {
        // The principal is the one createAuthHeaders authenticates with, so tokens and cookies
        // fetched for one user or client are only reused for that same one.
        String principal = !api.isWebApi() && requestContext.getAuthenticationType() == AuthenticationType.OAUTH
            ? requestContext.getClientId()
            : requestContext.getUsername();
        // Example: root /api/v1 and user u give the base URL + /api/v1/|u. evictCsrfTokens relies
        // on this prefix form.
        return buildUri(requestContext, api, "/") + "|" + principal;
    }

    public static JsonNode readTree(String json) {
        try {
            // Null or empty input becomes {} and yields an empty object node. The error message
            // quotes at most 500 characters of the answer.
            return OBJECT_MAPPER.readTree(StringUtils.defaultIfEmpty(json, "{}"));
        } catch (JsonProcessingException ex) {
            throw new ClientIntegrationException("Couldn't parse the JSON answer: " + StringUtils.abbreviate(json, 500), ex);
        }
    }

    public static String writeJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new ClientIntegrationException("Couldn't write JSON request", ex);
        }
    }

    /**
     * The entries of an OData v2 collection ({"d":{"results":[...]}}), of {"d":[...]} or of a plain
     * JSON array.
     */
    public static <T> List<T> readList(JsonNode root, Class<T> type) {
        JsonNode items = root;
        if (root.has("d")) {
            // An array-valued d has no results field, so the array itself is used.
            items = root.get("d").has("results") ? root.get("d").get("results") : root.get("d");
        }
        List<T> result = new ArrayList<>();
        // Anything that is not an array, such as the {} that readTree makes of an empty body,
        // yields an empty list rather than an error.
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                result.add(convert(item, type));
            }
        }
        return result;
    }

    /**
     * One OData v2 entry ({"d":{...}}) or a plain JSON object.
     */
    public static <T> T readEntity(JsonNode root, Class<T> type) {
        // With a top-level d, only its content is converted, so other top-level fields are
        // dropped.
        return convert(root.has("d") ? root.get("d") : root, type);
    }

    public static <T> T convert(JsonNode node, Class<T> type) {
        try {
            return OBJECT_MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException ex) {
            throw new ClientIntegrationException("Couldn't read " + type.getSimpleName() + " from " + StringUtils.abbreviate(node.toString(), 500), ex);
        }
    }

    /**
     * value is the bearer token; expiresAt is the epoch millisecond after which getAccessToken
     * fetches a new one.
     */
    private record AccessToken(String value, long expiresAt) {
    }
}
