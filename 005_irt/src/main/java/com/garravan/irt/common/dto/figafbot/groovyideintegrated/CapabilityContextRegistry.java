/*
 * Builds assistant context text for a Groovy IDE request by choosing classpath text files from the
 * script type, function type and capability, then joining them. loadContext decides the file list,
 * and appendCapabilityContexts adds at most one capability file. loadCombinedResources joins the
 * files, and loadSingleResource reads each one as UTF-8. The class holds no state beyond constant
 * resource paths.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.garravan.irt.common.dto.ide.GroovyFunction.FunctionType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CapabilityContextRegistry {

    private static final String GENERAL_GROOVY_SCRIPT_RESOURCE =
        "ai-groovy-context-helpers/general-groovy-script.txt";

    private static final String UDF_RESOURCE =
        "ai-groovy-context-helpers/udf.txt";

    private static final String PARTNER_DIRECTORY_RESOURCE =
        "ai-groovy-context-helpers/partner-directory.txt";

    private static final String VALUE_MAPPING_RESOURCE =
        "ai-groovy-context-helpers/value-mapping.txt";

    private static final String SECURITY_CONTENT_RESOURCE =
        "ai-groovy-context-helpers/security-content.txt";

    private static final String XSLT_RESOURCE =
        "ai-groovy-context-helpers/xslt.txt";

    public String loadContext(
        GroovyIdeCapability groovyIdeCapability,
        FunctionType functionType,
        String scriptType
    ) {
        log.debug("#loadContext: groovyIdeCapability={}, functionType={}, scriptType={}",
            groovyIdeCapability, functionType, scriptType);

        // A null script type becomes empty, so it never matches XSLT and cannot cause a
        // NullPointerException. Case and surrounding spaces are ignored, so " xslt " counts as
        // XSLT.
        String normalizedScriptType = scriptType == null ? "" : scriptType.trim();

        boolean isXsltScript = normalizedScriptType.equalsIgnoreCase("XSLT");
        boolean isMessageMappingUdf = functionType == FunctionType.USE_IN_MESSAGE_MAPPING;
        boolean isGroovyScriptStep = functionType == FunctionType.GROOVY_SCRIPT_STEP;

        // Any other function type with a non-XSLT script yields an empty string, not null.
        if (!isXsltScript && !isMessageMappingUdf && !isGroovyScriptStep) {
            log.debug("no related capability to append");
            return "";
        }

        // XSLT takes precedence over both function type and capability, so a message-mapping UDF
        // marked XSLT still gets only the XSLT file.
        if (isXsltScript) {
            return loadCombinedResources(List.of(XSLT_RESOURCE));
        }

        List<String> resources = new ArrayList<>();

        if (isMessageMappingUdf) {
            resources.add(UDF_RESOURCE);
        } else {
            resources.add(GENERAL_GROOVY_SCRIPT_RESOURCE);
        }

        // Example: USE_IN_MESSAGE_MAPPING with VALUE_MAPPING gives udf.txt then value-mapping.txt.
        // GROOVY_SCRIPT_STEP with DEFAULT gives only general-groovy-script.txt, since DEFAULT or
        // null adds nothing.
        appendCapabilityContexts(resources, groovyIdeCapability);

        return loadCombinedResources(resources);
    }

    private void appendCapabilityContexts(
        List<String> resources,
        GroovyIdeCapability groovyIdeCapability
    ) {
        if (groovyIdeCapability == GroovyIdeCapability.PARTNER_DIRECTORY) {
            resources.add(PARTNER_DIRECTORY_RESOURCE);
        } else if (groovyIdeCapability == GroovyIdeCapability.VALUE_MAPPING) {
            resources.add(VALUE_MAPPING_RESOURCE);
        } else if (groovyIdeCapability == GroovyIdeCapability.SECURITY_MATERIAL) {
            resources.add(SECURITY_CONTENT_RESOURCE);
        }
    }

    /**
     * Joins files in list order with a blank line between them. The final trim drops the trailing
     * separator and any outer whitespace of the first and last file. A null or empty list returns
     * null, and loadContext never builds one.
     */
    private String loadCombinedResources(List<String> resources) {
        if (resources == null || resources.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (String resource : resources) {
            sb.append(loadSingleResource(resource))
                .append("\n\n");
        }

        return sb.toString().trim();
    }

    private String loadSingleResource(String path) {
        // Paths resolve against this class's class loader, relative to the classpath root. A
        // missing file raises IllegalStateException instead of giving partial context, and read
        // failures are wrapped the same way.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(path)) {

            if (is == null) {
                throw new IllegalStateException("Capability context not found: " + path);
            }

            return new String(is.readAllBytes(), StandardCharsets.UTF_8);

        } catch (IOException e) {
            throw new IllegalStateException("Failed to load capability context: " + path, e);
        }
    }
}
