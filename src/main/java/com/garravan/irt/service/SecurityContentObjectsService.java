/*
 * Does two things. It lists the security content objects IRT tracks for an agent, and it creates,
 * updates and deletes such objects on a CPI tenant through the public API. The three supported
 * kinds are mapped by `entitySet` to an entity set name. Create and update both build a JSON body
 * with `toPayload`, send it, and turn the reply (or, if the reply is empty, the request) into a
 * `SecurityContent` with `readSecurityContent`. Callers pass in the request context, so this class
 * never resolves agents for the remote calls.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * CPI security content (user credentials, OAuth2 client credentials, secure parameters) through the
 * CPI public API, and the security content objects of an agent as tracked by IRT.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentObjectsService {

    /**
     * The three tracked types that count as security content. These are also the only types
     * `entitySet` accepts.
     */
    private static final List<TrackedObjectType> SECURITY_CONTENT_TYPES = List.of(
        TrackedObjectType.USER_CREDENTIALS, TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS, TrackedObjectType.SECURE_PARAMETER);

    private final AgentSearchService agentSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationRestClient integrationRestClient;

    /**
     * Reads from IRT's own tracked objects, not from the tenant, so the result shows what IRT last
     * recorded.
     */
    public List<SecurityContentGarravanObject> getSecurityContentGarravanObjects(String agentId, String organizationId) {
        // Called only for its check of the agent against the organization; the returned agent is
        // discarded.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        criteria.setObjectTypes(SECURITY_CONTENT_TYPES);
        criteria.useAliveActualVersion();
        // Each tracked object is reduced to its name, type and group id.
        return trackedObjectDao.searchByCriteria(criteria).stream()
            .map(SecurityContentObjectsService::toGarravanObject)
            .toList();
    }

    /**
     * POST goes to the bare entity set, for example `/UserCredentials`, and the body includes
     * `Name` because that is the key of the new entity.
     */
    public SecurityContent createSecurityContentObject(RequestContext requestContext, SecurityContentRequest request, TrackedObjectType objectType) {
        log.debug("#createSecurityContentObject: name={}, type={}", request.getName(), objectType);
        ResponseEntity<String> response = integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.POST,
            "/" + entitySet(objectType), toPayload(request, objectType, true));
        return readSecurityContent(response.getBody(), request, objectType);
    }

    /**
     * PUT goes to the keyed entity path. `Name` is left out of the body because it is already in
     * the key.
     */
    public SecurityContent updateSecurityContentObject(RequestContext requestContext, SecurityContentRequest request, TrackedObjectType objectType) {
        log.debug("#updateSecurityContentObject: name={}, type={}", request.getName(), objectType);
        ResponseEntity<String> response = integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.PUT,
            entityPath(objectType, request.getName()), toPayload(request, objectType, false));
        return readSecurityContent(response.getBody(), request, objectType);
    }

    /**
     * No body and no response type are passed, and nothing is read from the reply.
     */
    public void deleteSecurityContentObject(RequestContext requestContext, String name, TrackedObjectType objectType) {
        log.debug("#deleteSecurityContentObject: name={}, type={}", name, objectType);
        integrationRestClient.exchange(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.DELETE, entityPath(objectType, name), null, null);
    }

    /**
     * Any other tracked type throws an `ApplicationException`. This covers create, update and
     * delete, since all three call this method.
     */
    private static String entitySet(TrackedObjectType objectType) {
        return switch (objectType) {
            case USER_CREDENTIALS -> "UserCredentials";
            case OAUTH2_CLIENT_CREDENTIALS -> "OAuth2ClientCredentials";
            case SECURE_PARAMETER -> "SecureParameters";
            default -> throw new ApplicationException(String.format("%s is not a security content type", objectType));
        };
    }

    /**
     * For example, `SECURE_PARAMETER` with name `abc` gives `/SecureParameters('abc')`. The name
     * goes through `IntegrationRestClient.encodeKey` before it is inserted.
     */
    private static String entityPath(TrackedObjectType objectType, String name) {
        return "/%s('%s')".formatted(entitySet(objectType), IntegrationRestClient.encodeKey(name));
    }

    /**
     * Builds a flat JSON object and skips null fields, so an update changes only the fields the
     * request carries.
     */
    private static ObjectNode toPayload(SecurityContentRequest request, TrackedObjectType objectType, boolean withName) {
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        if (withName) {
            payload.put("Name", request.getName());
        }
        putIfNotNull(payload, "Description", request.getDescription());
        // The pattern switch picks fields by the runtime class of the request. It does not check
        // that the class agrees with `objectType`, which only appears in the error message.
        switch (request) {
            case UserCredentialsRequest userCredentials -> {
                // A blank or null `Kind` is sent as `default`, so this field is always present for
                // user credentials.
                putIfNotNull(payload, "Kind", StringUtils.defaultIfBlank(userCredentials.getKind(), "default"));
                putIfNotNull(payload, "User", userCredentials.getUser());
                putIfNotNull(payload, "Password", userCredentials.getPassword());
                putIfNotNull(payload, "CompanyId", userCredentials.getCompanyId());
            }
            case OAuth2ClientCredentialsRequest oauth -> {
                putIfNotNull(payload, "TokenServiceUrl", oauth.getTokenServiceUrl());
                putIfNotNull(payload, "ClientId", oauth.getClientId());
                putIfNotNull(payload, "ClientSecret", oauth.getClientSecret());
                putIfNotNull(payload, "ClientAuthentication", oauth.getClientAuthentication());
                putIfNotNull(payload, "Scope", oauth.getScope());
                putIfNotNull(payload, "ScopeContentType", oauth.getScopeContentType());
                putIfNotNull(payload, "Resource", oauth.getResource());
                putIfNotNull(payload, "Audience", oauth.getAudience());
            }
            case SecureParameterRequest secureParameter -> putIfNotNull(payload, "SecureParam", secureParameter.getSecureParam());
            // Reached by any request subclass other than the three handled above.
            default -> throw new ApplicationException(String.format("Unexpected request for %s", objectType));
        }
        return payload;
    }

    /**
     * A null value leaves the field out entirely rather than sending JSON null.
     */
    private static void putIfNotNull(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    /**
     * The answer of create/update when it has a body, otherwise what was sent, deployed now.
     */
    private static SecurityContent readSecurityContent(String body, SecurityContentRequest request, TrackedObjectType objectType) {
        // Starts from the request data and the current time as deployment time. Fields found in
        // the reply then overwrite these defaults one by one.
        SecurityContent securityContent = new SecurityContent();
        securityContent.setName(request.getName());
        securityContent.setDescription(request.getDescription());
        securityContent.setKind(objectType.name());
        securityContent.setDeployedOn(new Date());
        // A null or blank body skips parsing, and the defaults set above are returned as they are.
        if (StringUtils.isNotBlank(body)) {
            JsonNode root = IntegrationRestClient.readTree(body);
            // Accepts both an OData v2 reply wrapped in `d` and a bare entity object.
            JsonNode entity = root.path("d").isMissingNode() ? root : root.path("d");
            if (entity.hasNonNull("Kind")) {
                securityContent.setKind(entity.path("Kind").asText());
            }
            if (entity.hasNonNull("DeployedBy")) {
                securityContent.setDeployedBy(entity.path("DeployedBy").asText());
            }
            if (entity.hasNonNull("Status")) {
                securityContent.setStatus(entity.path("Status").asText());
            }
            // `asText(null)` yields null when `DeployedOn` is missing, and an unparsable value
            // also yields null. In both cases the current time set above is kept.
            Date deployedOn = parseODataDate(entity.path("DeployedOn").asText(null));
            if (deployedOn != null) {
                securityContent.setDeployedOn(deployedOn);
            }
        }
        return securityContent;
    }

    /**
     * Reads the OData v2 `/Date(...)/` form. For example, `/Date(1234567890+0100)/` gives
     * 1234567890 milliseconds, because the trailing four-digit offset is stripped and otherwise
     * ignored.
     */
    private static Date parseODataDate(String value) {
        if (value == null) {
            return null;
        }
        // Null when either marker is absent, which makes the method return null.
        String millis = StringUtils.substringBetween(value, "/Date(", ")/");
        try {
            // Only a sign followed by exactly four digits at the end is removed. Anything else
            // left in the value fails `parseLong`.
            return millis != null ? new Date(Long.parseLong(millis.replaceAll("[+-]\\d{4}$", ""))) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Only name, type and group id are copied; no secret values are carried over.
     */
    private static SecurityContentGarravanObject toGarravanObject(TrackedObject trackedObject) {
        SecurityContentGarravanObject object = new SecurityContentGarravanObject();
        object.setName(trackedObject.getName());
        object.setObjectType(trackedObject.getObjectType());
        object.setTrackedObjectGroupId(trackedObject.getGroupId());
        return object;
    }
}
