/*
 * Builds an integration-flow bundle in memory and installs it on the CPI tenant of an agent. The
 * flow runs Groovy scripts that callers send over HTTPS. `deployScriptExecutorIFlow` first makes
 * sure the agent is a CPI agent and that the target package exists, creating it if needed. It then
 * hands the zipped bundle from `buildBundle` to `CpiIFlowUploader` and finally asks the public API
 * to deploy the active version. The static templates `SCRIPT_EXECUTOR` and `IFLOW_MODEL` become
 * bundle entries, so the names inside them must match the entry paths and constants used here.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.dao.service.AgentSearchService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Puts the Garravan "rapid runtime" package on a CPI tenant: the script executor iFlow that the
 * Groovy IDE sends scripts to (HTTPS sender /garravan/script-executor). The iFlow bundle is built
 * here, created or updated in the package, and deployed; deployment then runs on the tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RapidRuntimePackageManagerService {

    /**
     * The package technical name is used in three places: the lookup on the tenant, the package
     * created when that lookup finds nothing, and the upload call.
     */
    static final String PACKAGE_TECHNICAL_NAME = "GarravanRapidRuntime";
    static final String PACKAGE_DISPLAY_NAME = "Garravan Rapid Runtime";
    /**
     * The iFlow technical name is reused as the bundle symbolic name, as the `.iflw` file name in
     * the bundle, and as the `Id` of the deploy call, so all four must stay equal.
     */
    static final String IFLOW_TECHNICAL_NAME = "GarravanScriptExecutor";
    static final String IFLOW_DISPLAY_NAME = "Garravan Script Executor";
    /**
     * Substituted into the single `%s` of `IFLOW_MODEL` as the `urlPath` of the HTTPS sender.
     */
    static final String ADDRESS = "/garravan/script-executor";

    /**
     * All collaborators are injected through the Lombok-generated constructor; the service keeps
     * no mutable state of its own.
     */
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIFlowUploader cpiIFlowUploader;
    private final IntegrationRestClient integrationRestClient;

    /**
     * The steps run in a fixed order: check the agent, ensure the package, upload the iFlow,
     * deploy. Each step needs what the step before it set up on the tenant.
     */
    public void deployScriptExecutorIFlow(String agentId, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // Rejects non-CPI agents before any remote call is made, so nothing is created on other
        // platforms.
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException("The script executor can be deployed only on CPI agents");
        }
        // A single request context serves the package lookup and the deploy call; the uploader
        // receives the agent instead and is passed no context.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // A null result means the package is absent, and the branch below creates it with fixed
        // metadata. An existing package is reused and never updated.
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, PACKAGE_TECHNICAL_NAME, false);
        if (integrationPackage == null) {
            CreateOrUpdatePackageRequest packageRequest = new CreateOrUpdatePackageRequest();
            packageRequest.setTechnicalName(PACKAGE_TECHNICAL_NAME);
            packageRequest.setDisplayName(PACKAGE_DISPLAY_NAME);
            packageRequest.setShortDescription("Runtime helpers of Garravan IRT");
            packageRequest.setVendor("Garravan");
            packageRequest.setVersion("1.0.0");
            integrationPackageClient.createIntegrationPackage(requestContext, packageRequest);
        }
        // When the package already existed, its external id is passed on. When it was just
        // created, the technical name is used instead, because the create call's result is not
        // kept.
        cpiIFlowUploader.createOrUpdateIflow(agent, PACKAGE_TECHNICAL_NAME, PACKAGE_DISPLAY_NAME,
            integrationPackage != null ? integrationPackage.getExternalId() : PACKAGE_TECHNICAL_NAME,
            IFLOW_TECHNICAL_NAME, IFLOW_DISPLAY_NAME, "Runs Groovy scripts sent by the Garravan Groovy IDE", buildBundle());
        // Deploys by technical id with version `active`, which is the version the upload above
        // just replaced. The request has no body, so `null` is passed.
        integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.POST,
            "/DeployIntegrationDesigntimeArtifact?Id='%s'&Version='active'".formatted(IFLOW_TECHNICAL_NAME), null);
        // The deploy request only starts deployment, which is why the log says the iFlow is being
        // deployed rather than that it is deployed.
        log.info("Script executor iFlow is being deployed on agent {}", agent.getSystemId());
    }

    /**
     * Produces the zip bytes afresh on every call from constants only, so identical calls give
     * identical content.
     */
    static byte[] buildBundle() {
        // `LinkedHashMap` keeps insertion order, so the manifest is always written as the first
        // zip entry.
        Map<String, String> entries = new LinkedHashMap<>();
        // The placeholders are filled in order: display name, technical name, display name,
        // technical name.
        entries.put("META-INF/MANIFEST.MF", """
            Manifest-Version: 1.0
            Bundle-ManifestVersion: 2
            Bundle-Name: %s
            Bundle-SymbolicName: %s; singleton:=true
            Bundle-Version: 1.0.0
            SAP-BundleType: IntegrationFlow
            SAP-NodeType: IFLMAP
            SAP-RuntimeProfile: iflmap
            Origin-Bundle-Name: %s
            Origin-Bundle-SymbolicName: %s
            """.formatted(IFLOW_DISPLAY_NAME, IFLOW_TECHNICAL_NAME, IFLOW_DISPLAY_NAME, IFLOW_TECHNICAL_NAME));
        entries.put("metainfo.prop", "description=Runs Groovy scripts sent by the Garravan Groovy IDE\n");
        // `parameters.prop` is written as an empty entry, so the bundle carries the file but no
        // externalized parameters.
        entries.put("src/main/resources/parameters.prop", "");
        entries.put("src/main/resources/script/ScriptExecutor.groovy", SCRIPT_EXECUTOR);
        // The file name comes from the iFlow technical name. The HTTPS path is injected into the
        // model here.
        entries.put("src/main/resources/scenarioflows/integrationflow/" + IFLOW_TECHNICAL_NAME + ".iflw", IFLOW_MODEL.formatted(ADDRESS));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Try-with-resources closes the `ZipOutputStream`, which writes the zip central directory.
        // That must happen before `toByteArray`, or the bytes would not form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // Every entry is written as UTF-8 text. Empty values such as `parameters.prop`
                // still produce an entry with zero bytes.
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException ex) {
            // An `IOException` is wrapped in the application's own exception, so callers see a
            // single failure type.
            throw new ApplicationException("Script executor bundle can't be built", ex);
        }
        // Reached only after the stream was closed, so the archive is complete.
        return output.toByteArray();
    }

    /**
     * Reads {script, functionName, body, headers, properties} and answers with the message after
     * the function ran: {body, headers, properties}.
     */
    private static final String SCRIPT_EXECUTOR = """
        import com.sap.gateway.ip.core.customdev.util.Message
        import groovy.json.JsonOutput
        import groovy.json.JsonSlurper

        def Message processData(Message message) {
            def request = new JsonSlurper().parseText(message.getBody(String))
            message.setBody(request.body ?: '')
            (request.headers ?: [:]).each { k, v -> message.setHeader(k, v) }
            (request.properties ?: [:]).each { k, v -> message.setProperty(k, v) }
            def script = new GroovyShell(this.class.classLoader).parse(request.script)
            def result = script.invokeMethod(request.functionName ?: 'processData', message) ?: message
            def headers = result.getHeaders().collectEntries { k, v -> [(k): String.valueOf(v)] }
            def properties = result.getProperties().collectEntries { k, v -> [(k): String.valueOf(v)] }
            message.setBody(JsonOutput.toJson([body: result.getBody(String), headers: headers, properties: properties]))
            message.setHeader('Content-Type', 'application/json')
            return message
        }
        """;

    /**
     * The only format specifier in this template is `urlPath`. Any literal `%` added to the XML
     * would have to be written as `%%`, or `formatted` would fail. The script activity points at
     * `ScriptExecutor.groovy` and `processData`, which must match the bundle entry name and the
     * function defined in `SCRIPT_EXECUTOR`.
     */
    private static final String IFLOW_MODEL = """
        <?xml version="1.0" encoding="UTF-8"?>
        <bpmn2:definitions xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd" id="Definitions_1">
          <bpmn2:collaboration id="Collaboration_1" name="Default Collaboration">
            <bpmn2:participant id="Participant_Sender" ifl:type="EndpointSender" name="Sender"/>
            <bpmn2:participant id="Participant_Process" ifl:type="IntegrationProcess" name="Integration Process" processRef="Process_1"/>
            <bpmn2:messageFlow id="MessageFlow_1" name="HTTPS" sourceRef="Participant_Sender" targetRef="StartEvent_1">
              <bpmn2:extensionElements>
                <ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>
                <ifl:property><key>urlPath</key><value>%s</value></ifl:property>
                <ifl:property><key>xsrfProtection</key><value>0</value></ifl:property>
                <ifl:property><key>Direction</key><value>Sender</value></ifl:property>
              </bpmn2:extensionElements>
            </bpmn2:messageFlow>
          </bpmn2:collaboration>
          <bpmn2:process id="Process_1" name="Integration Process">
            <bpmn2:startEvent id="StartEvent_1" name="Start"><bpmn2:outgoing>SequenceFlow_1</bpmn2:outgoing><bpmn2:messageEventDefinition/></bpmn2:startEvent>
            <bpmn2:callActivity id="CallActivity_1" name="Execute Script">
              <bpmn2:extensionElements>
                <ifl:property><key>activityType</key><value>Script</value></ifl:property>
                <ifl:property><key>subActivityType</key><value>GroovyScript</value></ifl:property>
                <ifl:property><key>script</key><value>ScriptExecutor.groovy</value></ifl:property>
                <ifl:property><key>scriptFunction</key><value>processData</value></ifl:property>
              </bpmn2:extensionElements>
              <bpmn2:incoming>SequenceFlow_1</bpmn2:incoming><bpmn2:outgoing>SequenceFlow_2</bpmn2:outgoing>
            </bpmn2:callActivity>
            <bpmn2:endEvent id="EndEvent_1" name="End"><bpmn2:incoming>SequenceFlow_2</bpmn2:incoming><bpmn2:messageEventDefinition/></bpmn2:endEvent>
            <bpmn2:sequenceFlow id="SequenceFlow_1" sourceRef="StartEvent_1" targetRef="CallActivity_1"/>
            <bpmn2:sequenceFlow id="SequenceFlow_2" sourceRef="CallActivity_1" targetRef="EndEvent_1"/>
          </bpmn2:process>
        </bpmn2:definitions>
        """;
}
