/*
 * Static helpers that turn pipe-separated object names such as "name|namespace|type|path|..." into
 * parts, identifiers and file names for a PI-to-CPI migration. Names are split on "|" and read by
 * index. DesignObjectIDs are built either from such names or from an integrated configuration's
 * interface and sender component version. Receiver keys are joined back with "|". The methods
 * share no state; some build on others, such as the Groovy and XSL file-name builders that rely on
 * the class-name and archive-name extractors.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class MigrationUtils {

    public static DesignObjectID buildDesignObjectId(TrackedObject operationMappingTrackedObject) {
        return buildDesignObjectId(operationMappingTrackedObject.getName());
    }

    /**
     * Needs at least three segments: name, namespace and component version id. StringUtils.split
     * drops empty segments, so "a||b|c" yields a, b, c. A name with fewer than three non-empty
     * segments throws ArrayIndexOutOfBoundsException. The version id goes through normalizeUuid so
     * that an undashed hex id gets its dashes.
     */
    public static DesignObjectID buildDesignObjectId(String operationMappingName) {
        String[] nameSplit = StringUtils.split(operationMappingName, "|");
        return DesignObjectID.builder()
                .name(nameSplit[0])
                .namespace(nameSplit[1])
                .softwareComponentVersionID(normalizeUuid(nameSplit[2]))
                .build();
    }

    /**
     * The name is the interface name, a dot and the operation, so interface "SI_Order" with
     * operation "create" gives "SI_Order.create".
     */
    public static DesignObjectID buildOperationIdWithSpecificOperationName(IntegratedConfiguration750 integratedConfiguration, String operation) {
        return DesignObjectID.builder()
                .name(String.format("%s.%s", integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(), operation))
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                .build();
    }

    public static DesignObjectID buildOperationIdWithoutSpecificOperationName(IntegratedConfiguration750 integratedConfiguration) {
        return DesignObjectID.builder()
                .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                .build();
    }

    /**
     * Builds the key "interface|namespace|party|component" and, when a mapping is given, appends "
     * (OM: <mapping name>)". A null mapping returns the plain key.
     */
    public static String buildPiReceiverInfo(String interfaceName, String interfaceNamespace, String receiverPartyId,
                                             String receiverComponentId, DesignObjectID operationMapping
    ) {
        String piReceiverInfo = buildPiReceiverInfo(interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
        if (null == operationMapping) {
            return piReceiverInfo;
        }
        String operationMappingFullName = TrackedObject.extractNameAndTrimDashesInGuid(operationMapping);
        return enrichKeyWithOperationMappingName(piReceiverInfo, operationMappingFullName);
    }

    public static String enrichKeyWithOperationMappingName(String piReceiverInfo, String operationMappingFullName) {
        return String.format(
                "%s (OM: %s)",
                piReceiverInfo,
                operationMappingFullName
        );
    }

    private static String buildPiReceiverInfo(String interfaceName, String interfaceNamespace, String receiverPartyId, String receiverComponentId) {
        // StringUtils.joinWith writes a null argument as an empty string, so a missing party id
        // gives "I|urn:x||C".
        return StringUtils.joinWith("|", interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
    }

    /**
     * Takes the fourth non-empty "|" segment. Because StringUtils.split drops empty segments, an
     * empty field earlier in the name shifts this index. Fewer than four segments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getArchiveProgramName(String trackedObjectName) {
        String[] nameParts = StringUtils.split(trackedObjectName, "|");
        return nameParts[3];
    }

    public static String getArchiveProgramNameWithoutSubFolders(String trackedObjectName) {
        // Every "/" becomes "_", so "pkg/sub/Map" turns into "pkg_sub_Map".
        return getArchiveProgramName(trackedObjectName).replace("/", "_");
    }

    /**
     * returns class name for java mapping: the last path segment of the part
     * that follows the "class" type segment of the full name.
     *
     * @param fullName - full java mapping name, e.g. SampleMapping|urn:sample|class|pkg/SampleMapping.class|SWC 1.0
     * @return class name without package path, or empty string for an empty input
     */
    public static String extractClassName(final String fullName) {

        if (org.springframework.util.StringUtils.isEmpty(fullName))
            return "";

        if (!extractMappingProgramType(fullName).equals("class"))
            throw new IllegalArgumentException("Input name not a java mapping");

        // Splits the full name on "|" the same way as the type check above. The type is at
        // index 2, so the path is the segment at index 3.
        String[] classNamePart = fullName.split("\\|");
        // The last "/" segment keeps its extension, so "pkg/SampleMapping.class" gives
        // "SampleMapping.class".
        if (classNamePart.length > 3) {
            String[] packageNameParts = classNamePart[3].split("\\/");
            return packageNameParts[packageNameParts.length - 1];
        }
        return "";
    }

    public static String extractMappingProgramType(final String name) {
        if (org.springframework.util.StringUtils.isEmpty(name))
            return "";

        // String.split keeps empty segments between separators, so "a||class" still has "class" at
        // index 2. Short names give "" rather than an exception.
        String[] nameParts = name.split("\\|");
        if (nameParts.length >= 3) {
            return nameParts[2];
        }
        return "";
    }

    /**
     * Gives "<swc>/<namespace>/<name>.<extension>". Only the component and namespace go through
     * FileNameFormatter.
     */
    public static String buildScriptFullName(ESRObject esrObject, String extension) {
        return String.format("%s/%s/%s.%s",
                FileNameFormatter.formatStringForFileName(esrObject.getSwcName()),
                FileNameFormatter.formatStringForFileName(esrObject.getNamespace()),
                esrObject.getName(), extension);
    }

    public static String buildGroovyFileNameFromArchiveProgramName(String archiveProgramName) {
        // Goes through extractClassName, so a name whose type segment is not "class" throws
        // IllegalArgumentException, and an empty name gives ".groovy".
        return String.format("%s.groovy", extractClassName(archiveProgramName));
    }

    public static String getScriptNameFromFullScriptName(String fullScriptName) {
        // For "swc/ns/Script.groovy" this returns "Script.groovy". For "" or "///" the split is
        // empty, and the input comes back unchanged.
        String[] nameParts = StringUtils.split(fullScriptName, "/");
        if (nameParts.length < 1) {
            return fullScriptName;
        }
        return nameParts[nameParts.length - 1];
    }

    public static String buildJarNameFromImportedArchiveName(String importedArchiveName) {
        return String.format("%s.jar", StringUtils.split(importedArchiveName, "|")[0]);
    }

    public static String buildXslFileNameFromArchiveProgramName(String archiveProgramName) {
        return String.format("%s.xsl", getArchiveProgramName(archiveProgramName));
    }

    public static String buildXslFileNameWithoutSubFolders(String archiveProgramName) {
        return String.format("%s.xsl", getArchiveProgramNameWithoutSubFolders(archiveProgramName));
    }

    public static String buildCPIFlowComponentName(final String name) {
        return MigrationUtils.normalizeName(name);
    }

    /**
     * replace | -> _ exception - start of string -> cut the first symbol
     *
     * @return normalized name
     */
    public static String normalizeName(final String string) {
        // Only one rule applies per call: "|a|b" gives "a|b", with the later "|" left alone, while
        // "a|b" gives "a_b".
        return string.startsWith("|") ? string.substring(1) : string.replace("|", "_");
    }

    public static String extractFunctionLibraryName(final String name) {
        // String.split keeps a leading empty segment, so "|Lib" gives "", unlike
        // getFirstPartOfString, which gives "Lib".
        String[] nameParts = name.split("\\|");
        return nameParts[0];
    }

    public static String getFirstPartOfString(String string) {
        String[] stringParts = StringUtils.split(string, "|");
        // A null input or one made only of separators is returned unchanged.
        if (stringParts == null || stringParts.length == 0) {
            return string;
        }
        return stringParts[0];
    }

    public static String buildGroovyScriptName(ESRObject functionLibraryEsrObject) {
        return String.format("%s_%s_%s",
                FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getSwcName()),
                FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getNamespace()),
                functionLibraryEsrObject.getName());
    }

    public static String buildContentConverterGroovyScriptName(CommunicationChannelID communicationChannelID) {
        return String.format("%s-content-converter.groovy", FileNameFormatter.formatStringForFileName(communicationChannelID.toString()));
    }

    public static byte[] decodeJarContent(byte[] payload) throws IOException, JDOMException {

        // The XPath matches "blob" by local name in any namespace, and a payload without it throws
        // IllegalArgumentException.
        Document document = XmlJdom2Utils.getDocument(payload);

        Element blobElement = (Element) XmlJdom2Utils.getSingleElementByXPath(document, "//*[local-name()='blob']")
                .orElseThrow(() -> new IllegalArgumentException("Payload doesn't have blob element"));

        // Keeps the text after the first "!jar!" and up to any second one. Text without the marker
        // throws ArrayIndexOutOfBoundsException.
        String blobData = blobElement.getText().split("!jar!")[1];

        // The basic decoder throws IllegalArgumentException on line breaks or other characters
        // outside the Base64 alphabet.
        return Base64.getDecoder().decode(blobData);
    }

    /**
     * @param uuid может прийти без разделителей типо такого 054B76C8728A3F518D4A82936C191E3E (должно быть 054B76C8-728A-3F51-8D4A-82936C191E3E)
     * @return строку с разделителями
     */
    public static String normalizeUuid(String uuid) {
        // Only the first run of at least 20 hex digits is split as 8-4-4-4-rest. An id that
        // already has dashes has no such run and passes through unchanged.
        return uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                "$1-$2-$3-$4-$5");
    }

    public static String normalizeModuleName(String moduleName) {
        // Removes every occurrence of "localejbs/", not only a leading one.
        return moduleName.replace("localejbs/", "");
    }

    public static String getPrefixFromPrefixNamespaceMapping(PrefixNamespaceMapping prefixNamespaceMapping) {
        String prefix = prefixNamespaceMapping.getPrefix();
        // Only the exact prefix "ns" is renamed; every other value, null included, is returned as
        // is.
        if ("ns".equals(prefix)) {
            prefix = "nsx";
        }
        return prefix;
    }
}
