/*
 * Turns a PI user-defined function library, given as XML bytes, into Groovy script text for CPI.
 * parsePayload reads the XML into a FunctionMappingData through parserFunctionData, which passes
 * each functionmodel element to the injected FunctionBuilder. If a shared artifact registry is set
 * and returns a matching script, that script is validated and returned. Otherwise the imports are
 * rewritten, and functions that touch PI runtime APIs are commented out and given stub results.
 * Findings are logged before the assembled text goes through SyntaxValidator. The optional with*
 * setters must be called before parsePayload, because they fill the mutable fields it reads.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

@Slf4j
public class UserDefinedFunctionParser {

    /**
     * removeLegacyPiAndAddCPIImports puts this line first in every import section it builds.
     */
    public static final String CPI_MANDATORY_IMPORT_STATEMENT = "import com.sap.it.api.mapping.*;";

    private final FunctionBuilder signatureBuilder;

    private final MigrationLogData migrationLogData;

    /**
     * Stays null unless a withSharedArtifactRegistry overload ran; while it is null, parsePayload
     * skips the shared-artifact lookup.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Base name for the generated "<name>.groovy" file, for the migration log entries and for the
     * property key written into commented-out functions.
     */
    private String fullScriptName;
    private String piObjectName;
    private TrackedObjectType piTrackedObjectType;
    /**
     * This field and libstorageEntryName must both be non-null for parsePayload to mark unused
     * functions.
     */
    private Document sourcePiMessageMappingPayload;
    private String libstorageEntryName;

    /**
     * Each entry is matched as a substring of a whole import line. A package prefix therefore also
     * matches its subpackages and classes, so "import com.sap.aii.mapping.lookup.Channel;" is
     * caught by "com.sap.aii.mapping.lookup".
     */
    private static final List<String> OUTDATED_PI_IMPORTS = Arrays.asList(
        "com.sap.aii.mapping.api",
        "com.sap.aii.mapping.lookup",
        "com.sap.aii.mappingtool.tf7.rt",
        "com.sap.aii.tpm",
        "com.sap.aii.af.service.cpa",
        "com.sap.aii.af.lib.mp.module",
        "com.sap.aii.af.lib.mp.processor",
        "com.sap.aii.af.lib.ra.cci",
        "com.sap.aii.af.lib.util",
        "com.sap.aii.af.service.administration.api",
        "com.sap.aii.af.service.administration.api.cpa",
        "com.sap.aii.af.service.administration.api.i18n",
        "com.sap.aii.af.service.administration.api.monitoring",
        "com.sap.aii.af.service.cpa",
        "com.sap.aii.af.service.headermapping",
        "com.sap.aii.af.service.idmap",
        "com.sap.aii.af.service.resource",
        "com.sap.aii.mapping.api",
        "com.sap.aii.mapping.lookup",
        "com.sap.aii.mappingtool.tf7.rt",
        "com.sap.aii.security.lib",
        "com.sap.engine.interfaces.messaging.api",
        "com.sap.engine.interfaces.messaging.api.ack",
        "com.sap.engine.interfaces.messaging.api.auditlog",
        "com.sap.engine.interfaces.messaging.api.exception",
        "com.sap.engine.interfaces.messaging.api.pmi"
    );

    private static final String NOT_USED_IN_THE_MESSAGE_MAPPING = "Not used in the message mapping";

    public UserDefinedFunctionParser(FunctionBuilder signatureBuilder, MigrationLogData migrationLogData) {
        this.signatureBuilder = signatureBuilder;
        this.migrationLogData = migrationLogData;
    }

    /**
     * Defaults the PI object type to FUNCTION_LIBRARY; callers with another type use the
     * four-argument overload. Returns this so calls can be chained.
     */
    public UserDefinedFunctionParser withSharedArtifactRegistry(
        SharedArtifactRegistry sharedArtifactRegistry,
        String fullScriptName,
        String piObjectName
    ) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.fullScriptName = fullScriptName;
        this.piObjectName = piObjectName;
        this.piTrackedObjectType = TrackedObjectType.FUNCTION_LIBRARY;
        return this;
    }

    public UserDefinedFunctionParser withSharedArtifactRegistry(
        SharedArtifactRegistry sharedArtifactRegistry,
        String fullScriptName,
        String piObjectName,
        TrackedObjectType piTrackedObjectType
    ) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.fullScriptName = fullScriptName;
        this.piObjectName = piObjectName;
        this.piTrackedObjectType = piTrackedObjectType;
        return this;
    }

    /**
     * Supplies the source message mapping and the library entry name that
     * updateDescriptionOfNotUsedFunctions uses to find which functions the mapping references.
     */
    public UserDefinedFunctionParser withSourcePiMessageMappingPayloadAndLibstorageEntryName(
        Document sourcePiMessageMappingPayload,
        String libstorageEntryName
    ) {
        this.sourcePiMessageMappingPayload = sourcePiMessageMappingPayload;
        this.libstorageEntryName = libstorageEntryName;
        return this;
    }

    /**
     * Any failure, including XML parse and validation errors, is logged with its cause and
     * rethrown as a RuntimeException that carries only the message.
     */
    public ScriptOutput parsePayload(byte[] input) {
        try {
            // The XML is always parsed first, because even the shared-artifact result needs its
            // script file name and function key map.
            FunctionMappingData userDefinedFunction = parserFunctionData(input);
            if (sharedArtifactRegistry != null) {
                // The lookup key is "<fullScriptName>.groovy" of type SCRIPT. A non-null payload
                // means a shared copy already exists and replaces the generated script.
                byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                    String.format("%s.groovy", fullScriptName),
                    TrackedObjectType.SCRIPT,
                    piObjectName,
                    piTrackedObjectType
                );
                // The shared path skips import rewriting, commenting-out, log warnings and
                // adjustSyntax, and builds ScriptOutput without the function data list.
                if (sharedArtifactPayload != null) {
                    SyntaxValidator syntaxValidator = new SyntaxValidator(
                        new String(sharedArtifactPayload, StandardCharsets.UTF_8),
                        fullScriptName,
                        migrationLogData
                    );
                    syntaxValidator.validate();
                    return new ScriptOutput(
                        userDefinedFunction.getScriptFileName(),
                        syntaxValidator.getScriptContentAsGroovy(),
                        userDefinedFunction.getPiFunctionKeyToNameMap()
                    );
                }
            }

            // This runs before the emit loop because the loop writes each description as a block
            // comment, so the "not used" marker must already be in place.
            if (sourcePiMessageMappingPayload != null && libstorageEntryName != null) {
                updateDescriptionOfNotUsedFunctions(userDefinedFunction);
            }

            // The rewritten imports already end in a newline, so the extra "\n" leaves a blank
            // line before the first function.
            StringBuilder acc = new StringBuilder().append(removeLegacyPiAndAddCPIImports(userDefinedFunction.getImportSection())).append("\n");
            List<String> commentedFunctions = new ArrayList<>();
            List<String> functionsWithAllValuesOfQueue = new ArrayList<>();
            // Functions are emitted in the order FunctionBuilder produced them, each as its
            // signature followed by its body in braces.
            userDefinedFunction.getFunctionData().forEach(functionData -> {
                if (StringUtils.isNotEmpty(functionData.getFunctionDescription())) {
                    acc.append("/*").append(functionData.getFunctionDescription()).append("*/\n");
                }

                String functionBody = functionData.getFunctionBody();
                String functionSignature = functionData.getFunctionSignature();

                // Example for signature "String f(String a)" with body "x\ny": it becomes "// x",
                // "// y", then a live context.setProperty line and return "@@@", so the stub still
                // returns a value.
                if (isNeedToCommentOutFunction(functionBody)) {
                    functionBody = commentEveryLine(functionBody);
                    functionBody = addPropertyWithFunctionSignature(functionBody, functionData.getFunctionName(), functionSignature);
                    functionBody = addReturnOrAddValueStatements(functionBody, functionSignature);
                    commentedFunctions.add(functionSignature);
                }

                // return type "2" marks the 'All Values of Queue' execution type
                if ("2".equals(functionData.getFunctionReturnType())) {
                    functionsWithAllValuesOfQueue.add(functionSignature);
                }

                acc
                    .append(functionSignature)
                    .append(" {").append("\n")
                    .append(functionBody).append("\n")
                    .append("}").append("\n");
            });

            // The same name labels both log entries and the syntax validator's messages.
            String scriptFileNameWithExtension = String.format("%s.groovy", fullScriptName);
            // Writes one MANUAL_ACTION_REQUIRED entry that lists every commented-out signature,
            // one per line.
            if (CollectionUtils.isNotEmpty(commentedFunctions)) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.MAPPING_CONVERSION,
                    String.format(
                        "The following functions were commented out because they have PI-specific dependencies. They should be refactored manually: \n%s",
                        StringUtils.join(commentedFunctions, "\n")
                    ),
                    scriptFileNameWithExtension
                );
            }

            if (CollectionUtils.isNotEmpty(functionsWithAllValuesOfQueue)) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MAPPING_CONVERSION,
                    String.format(
                        "The following functions have 'All Values of Queue' execution type and may not work correctly: \n%s",
                        StringUtils.join(functionsWithAllValuesOfQueue, "\n")
                    ),
                    scriptFileNameWithExtension
                );
            }

            // Only the generated path calls adjustSyntax, and it does so before validate.
            SyntaxValidator syntaxValidator = new SyntaxValidator(
                acc.toString(),
                scriptFileNameWithExtension,
                migrationLogData
            );
            syntaxValidator.adjustSyntax();
            syntaxValidator.validate();
            // The four-argument form also carries the function data, including any descriptions
            // changed by updateDescriptionOfNotUsedFunctions.
            return new ScriptOutput(
                userDefinedFunction.getScriptFileName(),
                syntaxValidator.getScriptContentAsGroovy(),
                userDefinedFunction.getPiFunctionKeyToNameMap(),
                userDefinedFunction.getFunctionData()
            );
        } catch (Exception e) {
            String errorMessage = "Error occurred while parsing function library, reason: " + e.getMessage();
            log.error(errorMessage, e);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Only parses: there is no shared-artifact lookup, import rewrite or logging. JDOM and IO
     * failures become ApplicationException, while RuntimeExceptions such as those from
     * determineScriptFilename propagate unchanged.
     */
    public List<FunctionData> parseFunctionLibraryAndReturnFunctionDataList(byte[] input) {
        try {
            return parserFunctionData(input).getFunctionData();
        } catch (JDOMException | IOException e) {
            throw new ApplicationException("Can't parse function library: ", e);
        }
    }

    /**
     * Every line of the section is kept, whether or not it is an import. Matching lines gain a "//
     * " prefix, so "import com.sap.aii.tpm.X;" becomes "// import com.sap.aii.tpm.X;". The split
     * is on "\n" only, so a "\r" from CRLF input stays at the line end.
     */
    private String removeLegacyPiAndAddCPIImports(String importSection) {
        StringBuilder acc = new StringBuilder(CPI_MANDATORY_IMPORT_STATEMENT).append("\n");
        String[] separateImports = importSection.split("\n");
        for (String importStatement : separateImports) {
            boolean needToCommentOut = false;
            for (String outdatedPiImport : OUTDATED_PI_IMPORTS) {
                if (importStatement.contains(outdatedPiImport)) {
                    needToCommentOut = true;
                    break;
                }
            }
            if (needToCommentOut) {
                acc.append("// ").append(importStatement).append("\n");
            } else {
                acc.append(importStatement).append("\n");
            }
        }
        return acc.toString();
    }

    private FunctionMappingData parserFunctionData(byte[] input) throws JDOMException, IOException {
        FunctionMappingData result = new FunctionMappingData();
        SAXBuilder saxBuilder = new SAXBuilder();
        // external entities and DTDs are not resolved
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Malformed XML makes build throw JDOMException, which the public callers handle in their
        // own ways.
        Document document = saxBuilder.build(new ByteArrayInputStream(input));
        Element rootElement = document.getRootElement();

        // Only direct children of the root are examined; children with other names are ignored,
        // and each functionmodel adds one FunctionData in document order.
        rootElement.getChildren().forEach(child -> {
            switch (child.getName()) {
                case "key":
                    result.setScriptFileName(determineScriptFilename(child));
                case "classname":
                    result.setClassName(child.getText());
                    break;
                case "package":
                    result.setPackageName(child.getText());
                    break;
                case "imports":
                    result.setImportSection(child.getText());
                    break;
                case "functionmodel":
                    result.getFunctionData().add(signatureBuilder.process(child.getChildren()));
                    break;
            }
        });
        return result;
    }

    /**
     * Expects the outer key element to hold a nested key with at least one child; the first
     * child's text becomes the name. For example, <key><key><elem>MyLib</elem></key></key> gives
     * "MyLib".
     */
    private String determineScriptFilename(Element parentElement) {
        String commonErrorClause = "Error occurred during defining script filename," +
                " provided schema doesn't conform to the specicication";

        if (null == parentElement.getChild("key")) {
            throw new RuntimeException(commonErrorClause + ".Missing /functionstorage/key/key section");
        }

        if (parentElement.getChild("key").getChildren().isEmpty()) {
            throw new RuntimeException(commonErrorClause + ".Missing /functionstorage/key/key/elem section");
        }
        // getValue joins the text of all descendants, so markup nested inside the first child is
        // flattened into the name.
        return parentElement.getChild("key").getChildren().get(0).getValue();
    }

    /**
     * Collects the fname attributes of brick elements anywhere in the mapping whose fns equals
     * libstorageEntryName. Functions whose key is not among them get the marker: on a new line
     * after an existing description, or as the whole description if there is none.
     */
    private void updateDescriptionOfNotUsedFunctions(FunctionMappingData userDefinedFunction) {
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(
            sourcePiMessageMappingPayload,
            String.format("//brick[@fns='%s']", libstorageEntryName)
        );
        // The set holds function keys, not display names, so it is compared against
        // getFunctionKey.
        Set<String> functionNamesUsedInMessageMapping = bricks.stream()
            .map(brick -> brick.getAttributeValue("fname"))
            .collect(Collectors.toSet());
        for (FunctionData functionData : userDefinedFunction.getFunctionData()) {
            if (!functionNamesUsedInMessageMapping.contains(functionData.getFunctionKey())) {
                String description;
                if (StringUtils.isNotEmpty(functionData.getFunctionDescription())) {
                    description = String.format("%s\n%s", functionData.getFunctionDescription(), NOT_USED_IN_THE_MESSAGE_MAPPING);
                } else {
                    description = NOT_USED_IN_THE_MESSAGE_MAPPING;
                }
                functionData.setFunctionDescription(description);
            }
        }
    }

    /**
     * Plain substring checks, so a match inside a comment or string literal in the body also
     * triggers commenting-out.
     */
    private boolean isNeedToCommentOutFunction(String functionBody) {
        return functionBody.contains("LookupManager") || functionBody.contains("container.") || functionBody.contains("Thread.currentThread");
    }

    private String commentEveryLine(String payload) {
        StringBuilder commented = new StringBuilder();
        // Splits on LF or CRLF, and Java's split drops trailing empty lines. Each output line ends
        // with the platform line separator.
        final String[] lines = payload.split("\\r?\\n");
        for (String line : lines) {
            commented.append("// ").append(line).append(System.lineSeparator());
        }
        return commented.toString();
    }

    private String addPropertyWithFunctionSignature(String functionBody, String functionName, String functionSignature) {
        // Appended after the commented lines, so it stays live code. For fullScriptName "Lib" and
        // function "f", it writes context.setProperty("Lib.f", "<signature>").
        functionBody = functionBody + String.format("context.setProperty(\"%s.%s\", \"%s\")\n", fullScriptName, functionName, functionSignature);
        return functionBody;
    }

    private String addReturnOrAddValueStatements(String functionBody, String functionSignature) {
        // Chosen by signature text: a String return gets a return statement, otherwise a parameter
        // named "Output result" gets an addValue call, and any other signature gets nothing
        // appended.
        if (functionSignature.startsWith("def String") || functionSignature.startsWith("String")) {
            functionBody = functionBody + "return \"@@@\"\n";
        } else if (functionSignature.contains("Output result")) {
            functionBody = functionBody + "result.addValue(\"@@@\")\n";
        }
        return functionBody;
    }
}
