/*
 * Backs an editor for scripts and XSLT mappings stored inside SAP Cloud Integration iFlow bundles.
 * Reading and writing always download the whole bundle zip, find or replace the entry under the
 * script or mapping folder with readEntry and writeEntry, and upload the rebuilt bundle. Groovy
 * runs are posted as JSON to an executor endpoint on the tenant, and XSLT runs locally. Both
 * produce a ScriptTestCaseRunResult, which compare checks against an expected result that may come
 * from a stored script test case. Agents, iFlows, messages and test cases are looked up by
 * organization id.
 */
package com.garravan.irt.service.ide;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ide.ComparisonRequest;
import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.UserSearchService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The Groovy/XSLT IDE: scripts of CPI iFlows are read from and written back into the iFlow bundle
 * (src/main/resources/script/&lt;name&gt;). Groovy scripts run on the tenant through the script
 * executor iFlow; XSLT mappings run here (Saxon). Test cases (request + expected result) are stored
 * per iFlow group.
 */
@Slf4j
@Service
public class GroovyIdeService {

    /**
     * Bundle folder for Groovy scripts; entry paths are this prefix plus the script name.
     */
    static final String SCRIPT_FOLDER = "src/main/resources/script/";
    /**
     * Bundle folder for XSLT mappings; it is searched second when reading and chosen by script
     * type when creating.
     */
    static final String MAPPING_FOLDER = "src/main/resources/mapping/";
    /**
     * Shared mapper used for the executor request and answer and for the stored test case JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDao messageDao;
    private final ScriptTestCaseDao scriptTestCaseDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TestCaseSearchService testCaseSearchService;
    private final UserSearchService userSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIFlowUploader cpiIFlowUploader;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Path appended to the tenant base URL to reach the script executor endpoint.
     */
    private final String scriptExecutorPath;

    public GroovyIdeService(AgentDao agentDao,
                            TrackedObjectDao trackedObjectDao,
                            BlobStoreEntryDao blobStoreEntryDao,
                            MessageDao messageDao,
                            ScriptTestCaseDao scriptTestCaseDao,
                            IntegrationObjectSearchService integrationObjectSearchService,
                            TestCaseSearchService testCaseSearchService,
                            UserSearchService userSearchService,
                            RequestContextCreationService requestContextCreationService,
                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                            CpiIFlowUploader cpiIFlowUploader,
                            @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                            @Value("${irt.groovy-ide.script-executor-path:/http/garravan/script-executor}") String scriptExecutorPath) {
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.messageDao = messageDao;
        this.scriptTestCaseDao = scriptTestCaseDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.testCaseSearchService = testCaseSearchService;
        this.userSearchService = userSearchService;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIFlowUploader = cpiIFlowUploader;
        this.httpClientsFactory = httpClientsFactory;
        this.scriptExecutorPath = scriptExecutorPath;
    }

    /**
     * Resolves a link from the CPI web UI (referrer: the iFlow page; token: the script name) into
     * what the IDE opens: the agent, the iFlow and the script.
     */
    public Map<String, Object> openDialogFromDeeplink(String token, String referrerUrl, String organizationId) {
        // URI.create throws IllegalArgumentException on a malformed referrer, before any lookup.
        URI referrer = URI.create(referrerUrl);
        // The agent whose host equals the referrer host (ignoring case) is used; the first match
        // wins.
        Agent agent = agentDao.searchByCriteria(new com.garravan.irt.common.dto.criteria.AgentSearchCriteria(organizationId)).stream()
            .filter(candidate -> StringUtils.equalsIgnoreCase(candidate.getHost(), referrer.getHost()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException("No agent is connected to %s".formatted(referrer.getHost())));
        // Takes the last path segment after a trailing slash is removed, e.g.
        // "/shell/design/MyFlow/" gives "MyFlow". The "?" cut only matters if the path itself
        // contains one.
        String iflowName = StringUtils.substringBefore(StringUtils.substringAfterLast(StringUtils.removeEnd(referrer.getPath(), "/"), "/"), "?");
        // The iFlow is found by name alone because a link carries no group id.
        TrackedObject iflow = findIFlow(agent.getId(), null, iflowName, organizationId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("agentId", agent.getId());
        result.put("trackedObjectGroupId", iflow.getGroupId());
        result.put("iflowName", iflow.getName());
        result.put("scriptName", token);
        // This downloads the bundle; the script text is null when neither folder holds an entry
        // with the token's name.
        result.put("script", readResource(agent, iflow, token));
        return result;
    }

    /**
     * Runs the Groovy function on the tenant through the script executor iFlow.
     */
    public ScriptTestCaseRunResult runGroovyScript(ScriptTestingRequest request, String organizationId) {
        Agent agent = getAgent(request.getAgentId(), organizationId);
        // The request context supplies the tenant URLs and the credentials used by the message
        // sender.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("script", request.getScript());
        // Without a function name the executor is asked to run processData.
        body.put("functionName", StringUtils.defaultIfBlank(request.getFunctionName(), "processData"));
        body.put("body", request.getBody());
        body.put("headers", request.getHeaders());
        body.put("properties", request.getProperties());
        body.put("arguments", request.getArguments());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The runtime URL is preferred, and the web API base URL is used only when it is blank; a
        // trailing slash is removed before the executor path is appended.
        String url = StringUtils.removeEnd(StringUtils.defaultIfBlank(requestContext.getRuntimeUrl(), requestContext.resolveWebApiBaseUrl()), "/") + scriptExecutorPath;
        try {
            ResponseEntity<String> response = new MessageSenderFactory(httpClientsFactory, requestContext).createMessageSender()
                .sendMessage(requestContext, url, HttpMethod.POST, new HttpEntity<>(OBJECT_MAPPER.writeValueAsBytes(body), headers));
            // A blank answer is read as "{}", so every path() below returns a missing node instead
            // of failing.
            JsonNode result = OBJECT_MAPPER.readTree(StringUtils.defaultIfBlank(response.getBody(), "{}"));
            ScriptTestCaseRunResult runResult = new ScriptTestCaseRunResult();
            // asText(null) leaves the body null when the answer has no body field.
            runResult.setBody(result.path("body").asText(null));
            // Every header value is stored as text; fields() of a missing node is empty, so absent
            // headers or properties add nothing.
            result.path("headers").fields().forEachRemaining(entry -> runResult.getHeaders().put(entry.getKey(), entry.getValue().asText()));
            result.path("properties").fields().forEachRemaining(entry -> runResult.getProperties().put(entry.getKey(), entry.getValue().asText()));
            // Trimming runs after all headers are collected and only touches header values, not
            // properties.
            if (request.isAllowTrimHeaders()) {
                runResult.getHeaders().replaceAll((name, value) -> StringUtils.trim(value));
            }
            return runResult;
        } catch (IOException ex) {
            throw new ApplicationException("Script executor answer can't be read: " + ex.getMessage(), ex);
        }
    }

    /**
     * Runs the XSLT mapping here with Saxon; headers and properties are passed as stylesheet
     * parameters and come back unchanged.
     */
    public ScriptTestCaseRunResult runXsltMapping(ScriptTestingRequest request, String organizationId, String currentUserName) {
        log.debug("#runXsltMapping: organizationId={}, user={}", organizationId, currentUserName);
        try {
            // A new factory is built per run, so no configuration carries over between requests.
            net.sf.saxon.TransformerFactoryImpl transformerFactory = new net.sf.saxon.TransformerFactoryImpl();
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Every xsl:include, xsl:import or document() lookup is refused with an error instead
            // of being loaded.
            transformerFactory.setURIResolver((href, base) -> {
                throw new TransformerException("External resources are not available: " + href);
            });
            Transformer transformer = transformerFactory.newTransformer(localSource(request.getScript()));
            // The resolver is set on the transformer too because runtime document() calls go
            // through the transformer's resolver, not the factory's.
            transformer.setURIResolver(transformerFactory.getURIResolver());
            // Headers are set before properties, so a property with the same name as a header
            // replaces that parameter.
            request.getHeaders().forEach(transformer::setParameter);
            request.getProperties().forEach(transformer::setParameter);
            StringWriter output = new StringWriter();
            // A null body is turned into an empty string before parsing.
            transformer.transform(localSource(StringUtils.defaultString(request.getBody())), new StreamResult(output));
            ScriptTestCaseRunResult runResult = new ScriptTestCaseRunResult();
            runResult.setBody(output.toString());
            // The returned maps are copies of the input maps, so a later change to one does not
            // alter the other.
            runResult.setHeaders(new LinkedHashMap<>(request.getHeaders()));
            runResult.setProperties(new LinkedHashMap<>(request.getProperties()));
            return runResult;
        } catch (Exception ex) {
            throw new ApplicationException("XSLT mapping failed: " + ex.getMessage(), ex);
        }
    }

    private static SAXSource localSource(String xml) throws Exception {
        // A new parser factory per call, with namespaces on, because XSLT needs them.
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing the stylesheet or input reads nothing outside the given string.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader reader = parserFactory.newSAXParser().getXMLReader();
        return new SAXSource(reader, new InputSource(new StringReader(xml)));
    }

    public void createNewScript(ScriptCreateRequest request, String organizationId) {
        Agent agent = getAgent(request.getAgentId(), organizationId);
        TrackedObject iflow = findIFlow(agent.getId(), request.getTrackedObjectGroupId(), null, organizationId);
        // The script type alone chooses the folder; any type other than XSLT is written under the
        // script folder.
        String folder = request.getScriptType() == com.garravan.irt.common.dto.ide.ScriptType.XSLT ? MAPPING_FOLDER : SCRIPT_FOLDER;
        byte[] bundle = downloadBundle(agent, iflow);
        // The duplicate check looks only in the chosen folder, so a mapping and a script may share
        // a name.
        if (readEntry(bundle, folder + request.getScriptName()) != null) {
            throw new ApplicationException("Script %s already exists in iFlow %s".formatted(request.getScriptName(), iflow.getName()));
        }
        // The whole rebuilt bundle is uploaded, replacing the iFlow content on the tenant.
        cpiIFlowUploader.createOrUpdateIFlow(agent, iflow, writeEntry(bundle, folder + request.getScriptName(), request.getScript()), false);
    }

    public void uploadIFlow(ScriptUpdateRequest request, String organizationId) {
        Agent agent = getAgent(request.getAgentId(), organizationId);
        TrackedObject iflow = findIFlow(agent.getId(), request.getTrackedObjectGroupId(), null, organizationId);
        byte[] bundle = downloadBundle(agent, iflow);
        // An existing mapping entry with this name is overwritten in place; in every other case
        // the script folder is used, which adds a new entry when none exists.
        String path = readEntry(bundle, MAPPING_FOLDER + request.getScriptName()) != null ? MAPPING_FOLDER + request.getScriptName() : SCRIPT_FOLDER + request.getScriptName();
        cpiIFlowUploader.createOrUpdateIFlow(agent, iflow, writeEntry(bundle, path, request.getScript()), false);
    }

    /**
     * Messages recorded for the test cases of the integration objects built on the iFlow.
     */
    public List<Message> searchMessagesRelatedToScript(SearchMessagesRelatedToScriptRequest request, String organizationId) {
        // Follows the chain from the iFlow group to its non-deleted integration objects, their
        // test cases and the messages recorded for them, stopping with an empty list as soon as a
        // step finds nothing.
        IntegrationObjectSearchCriteria objectCriteria = new IntegrationObjectSearchCriteria(organizationId);
        objectCriteria.setAgentId(request.getAgentId());
        objectCriteria.setTrackedObjectGroupIds(List.of(request.getTrackedObjectGroupId()));
        objectCriteria.setDeleted(false);
        List<String> objectIds = integrationObjectSearchService.searchByCriteria(objectCriteria, false).stream().map(IntegrationObject::getId).toList();
        if (objectIds.isEmpty()) {
            return new ArrayList<>();
        }
        TestCaseSearchCriteria testCaseCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseCriteria.setAgentObjectIds(objectIds);
        List<String> testCaseIds = testCaseSearchService.searchFullyInitializedTestCasesByCriteria(testCaseCriteria, false).stream()
            .map(TestCase::getId).toList();
        if (testCaseIds.isEmpty()) {
            return new ArrayList<>();
        }
        MessageSearchCriteria messageCriteria = new MessageSearchCriteria(organizationId);
        messageCriteria.setTestCaseIds(testCaseIds);
        return messageDao.searchByCriteria(messageCriteria, false);
    }

    public ScriptTestingData buildScriptTestingData(String messageId, String organizationId) {
        // Lookup by id and organization together, so a message from another organization is
        // reported as not found.
        Message message = messageDao.selectByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new ApplicationException("Cannot find message with id %s".formatted(messageId));
        }
        ScriptTestingData data = new ScriptTestingData();
        if (message.getPayloadId() != null) {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), organizationId);
            if (payload != null && payload.getPayload() != null) {
                // The payload must be stringified before getStringifiedPayload is read.
                payload.stringifyPayload();
                data.setBody(payload.getStringifiedPayload());
            }
        }
        // Properties are parsed from the message's stored form first. Each becomes a header, and a
        // repeated name keeps the last value.
        message.parseMessageProperties();
        if (message.getMessageProperties() != null) {
            for (AbstractMessageProperty property : message.getMessageProperties()) {
                data.getHeaders().put(property.getName(), property.getValue());
            }
        }
        return data;
    }

    public ComparisonResult compareResults(ComparisonRequest request, String organizationId) {
        return compare(request.getExpectedResult(), request.getActualResult());
    }

    public List<ScriptTestCase> getScriptTestCases(String trackedObjectGroupId) {
        // The organization comes from the current user, not from a parameter.
        return scriptTestCaseDao.getByTrackedObjectGroupIdAndOrganizationId(trackedObjectGroupId, userSearchService.retrieveOrganizationId());
    }

    public ScriptTestCase saveScriptTestCase(SaveScriptTestCaseRequest request) {
        if (StringUtils.isAnyBlank(request.getName(), request.getTrackedObjectGroupId())) {
            throw new ApplicationException("Name and trackedObjectGroupId of the script test case must be set");
        }
        ScriptTestCase scriptTestCase = new ScriptTestCase();
        // A random UUID is assigned on every save, so each save inserts a new test case and never
        // updates an existing one.
        scriptTestCase.setId(UUID.randomUUID().toString());
        scriptTestCase.setOrganizationId(userSearchService.retrieveOrganizationId());
        scriptTestCase.setName(request.getName());
        scriptTestCase.setTrackedObjectGroupId(request.getTrackedObjectGroupId());
        try {
            // The request and the expected result are stored as JSON text; compareResults(String,
            // ...) reads the expected result back into a ScriptTestCaseRunResult.
            scriptTestCase.setScriptTestingRequest(OBJECT_MAPPER.writeValueAsString(request.getScriptTestingRequest()));
            scriptTestCase.setExpectedResult(OBJECT_MAPPER.writeValueAsString(request.getExpectedResult()));
        } catch (IOException ex) {
            throw new ApplicationException("Script test case can't be serialized", ex);
        }
        scriptTestCase.setCreationDate(new Date());
        scriptTestCase.setCreatedBy(userSearchService.retrieveCurrentUserName());
        scriptTestCaseDao.insert(scriptTestCase);
        return scriptTestCase;
    }

    public void deleteScriptTestCase(String id) {
        // Loading first throws when the id is not in the current user's organization, so nothing
        // outside it is deleted.
        getScriptTestCase(id);
        scriptTestCaseDao.deleteById(id);
    }

    @Deprecated
    public ComparisonResult compareResults(String scriptTestCaseId, ScriptTestCaseRunResult actualResult) {
        ScriptTestCase scriptTestCase = getScriptTestCase(scriptTestCaseId);
        try {
            // The stored expected JSON is turned back into a run result before comparison, and
            // unreadable JSON becomes an ApplicationException.
            return compare(OBJECT_MAPPER.readValue(scriptTestCase.getExpectedResult(), ScriptTestCaseRunResult.class), actualResult);
        } catch (IOException ex) {
            throw new ApplicationException("Expected result of the script test case can't be read", ex);
        }
    }

    private ScriptTestCase getScriptTestCase(String id) {
        ScriptTestCase scriptTestCase = scriptTestCaseDao.getByIdAndOrganizationId(id, userSearchService.retrieveOrganizationId());
        if (scriptTestCase == null) {
            throw new ApplicationException("Cannot find script test case with id %s".formatted(id));
        }
        return scriptTestCase;
    }

    static ComparisonResult compare(ScriptTestCaseRunResult expected, ScriptTestCaseRunResult actual) {
        ComparisonResult result = new ComparisonResult();
        // A null side is treated as an empty result, and a null body equals an empty body.
        ScriptTestCaseRunResult expectedResult = expected != null ? expected : new ScriptTestCaseRunResult();
        ScriptTestCaseRunResult actualResult = actual != null ? actual : new ScriptTestCaseRunResult();
        if (!Objects.equals(StringUtils.defaultString(expectedResult.getBody()), StringUtils.defaultString(actualResult.getBody()))) {
            result.getDifferences().add("Body differs");
        }
        compareMaps("Header", expectedResult.getHeaders(), actualResult.getHeaders(), result);
        compareMaps("Property", expectedResult.getProperties(), actualResult.getProperties(), result);
        // The results are equal exactly when no difference was recorded.
        result.setEqual(result.getDifferences().isEmpty());
        return result;
    }

    private static void compareMaps(String kind, Map<String, String> expected, Map<String, String> actual, ComparisonResult result) {
        // A sorted union of names gives a stable message order. For example, expected {a:1, b:2}
        // and actual {b:3, c:4} yields "b: expected '2' but was '3'", "a is missing" and "c is not
        // expected", ordered by name as a, b, c.
        TreeSet<String> names = new TreeSet<>();
        names.addAll(expected.keySet());
        names.addAll(actual.keySet());
        for (String name : names) {
            // An extra actual name counts as unexpected, and a missing expected name counts as
            // missing.
            if (!expected.containsKey(name)) {
                result.getDifferences().add("%s '%s' is not expected".formatted(kind, name));
            } else if (!actual.containsKey(name)) {
                result.getDifferences().add("%s '%s' is missing".formatted(kind, name));
            } else if (!Objects.equals(expected.get(name), actual.get(name))) {
                result.getDifferences().add("%s '%s': expected '%s' but was '%s'".formatted(kind, name, expected.get(name), actual.get(name)));
            }
        }
    }

    private Agent getAgent(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException("Cannot find agent with id %s".formatted(agentId));
        }
        return agent;
    }

    /**
     * The group id and the name are optional filters, and at least one should be set. The first
     * alive iFlow that matches is returned, and the error message names the iFlow by name, or by
     * group id when there is no name.
     */
    private TrackedObject findIFlow(String agentId, String groupId, String name, String organizationId) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        if (groupId != null) {
            criteria.setGroupIds(List.of(groupId));
        }
        if (name != null) {
            criteria.setObjectNames(List.of(name));
        }
        criteria.useAliveActualVersion();
        return trackedObjectDao.searchByCriteria(criteria).stream().findFirst()
            .orElseThrow(() -> new ApplicationException("Cannot find iFlow %s".formatted(StringUtils.defaultString(name, groupId))));
    }

    private byte[] downloadBundle(Agent agent, TrackedObject iflow) {
        // The package and iFlow external ids identify the bundle; a fresh request context is
        // created for each download.
        return cpiIntegrationFlowClient.downloadIFlow(requestContextCreationService.createRequestContext(agent),
            iflow.getDeserializedAdditionalData().getPackageExternalId(), iflow.getExternalId());
    }

    private String readResource(Agent agent, TrackedObject iflow, String resourceName) {
        byte[] bundle = downloadBundle(agent, iflow);
        // The script folder wins when both folders hold an entry with this name.
        String content = readEntry(bundle, SCRIPT_FOLDER + resourceName);
        return content != null ? content : readEntry(bundle, MAPPING_FOLDER + resourceName);
    }

    static String readEntry(byte[] bundle, String path) {
        // Entries are scanned in stream order; the path must match exactly, including the folder
        // prefix, and readAllBytes reads only the current entry.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(path)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            // A missing entry gives null rather than an exception; callers use this for existence
            // checks.
            return null;
        } catch (IOException ex) {
            throw new ApplicationException("iFlow bundle can't be read: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return the bundle with the entry at path replaced (or added)
     */
    static byte[] writeEntry(byte[] bundle, String path, String content) {
        // Every other entry is copied and the given path is always written last, so an existing
        // entry is replaced and a new one is added.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundle)); ZipOutputStream zipOut = new ZipOutputStream(output)) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                if (entry.getName().equals(path)) {
                    continue;
                }
                // A fresh entry with only the name makes the stream recompute the size and
                // compression, instead of reusing values from the source entry.
                zipOut.putNextEntry(new ZipEntry(entry.getName()));
                zipIn.transferTo(zipOut);
                zipOut.closeEntry();
            }
            zipOut.putNextEntry(new ZipEntry(path));
            zipOut.write(StringUtils.defaultString(content).getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
        } catch (IOException ex) {
            throw new ApplicationException("iFlow bundle can't be written: " + ex.getMessage(), ex);
        }
        // The bytes are taken after the try block has closed the zip stream, because closing
        // writes the central directory that completes the archive.
        return output.toByteArray();
    }
}
