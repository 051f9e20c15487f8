/*
 * Turns an uploaded zip of test case files into the message packages of a manual test case
 * creation request. The archive is first read fully into a map from normalized file name to bytes.
 * Whether that map holds the descriptor file then picks one of two parsers, and both build lists
 * of UploadedMessagesPackageDto whose message DTO class comes from the agent object type. The
 * descriptor parser resolves each message's payload and dynamic configuration names against the
 * map. The pattern parser groups payload files by the "correlation" group of the request's
 * patterns. The result replaces the packages of the request.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.B2BScenarioUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CpiIFlowUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessagesPackageDto;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a zip archive with test case data and fills the message packages of a manual creation
 * request. Two layouts are accepted:
 * <ul>
 *     <li>with a descriptor {@value #DESCRIPTOR_FILE_NAME}: a JSON array of message packages
 *     (correlationId, messageInfo, partnerInfo, testWithAggregator, messages), whose messages name
 *     their payload and dynamic configuration files of the archive in "payload" and "dc";</li>
 *     <li>without a descriptor: payload files named by the inbound and outbound file name
 *     patterns of the request; the "correlation" group of the pattern joins the outbound files to
 *     their inbound file.</li>
 * </ul>
 * The message DTO class follows the type of the agent integration object.
 */
@Slf4j
public class TestCaseArchiveParser {

    /**
     * The descriptor is found only under this exact normalized entry name, so a "messages.json"
     * inside a folder of the archive does not switch to descriptor mode.
     */
    public static final String DESCRIPTOR_FILE_NAME = "messages.json";

    /**
     * Configured once and shared; unknown properties of a message are ignored, so a descriptor may
     * carry fields the chosen DTO class lacks.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // the concrete DTO class is chosen from the object type, not deduced from the properties
        .addMixIn(AbstractUploadedMessageDto.class, NoTypeInfo.class);

    private TestCaseArchiveParser() {
    }

    /**
     * Reads the whole stream, picks the parser and overwrites the request's message packages;
     * every failure is raised as ApplicationException before the request is changed.
     */
    public static void extractArchiveAndFillRequest(
        CreateTestcasesManuallyRequest request,
        IntegrationObjectType agentObjectType,
        InputStream archiveWithTestCaseData
    ) {
        Map<String, byte[]> fileNameToContent = readArchive(archiveWithTestCaseData);
        // An archive holding only directories, or a stream with no zip entries at all, gives an
        // empty map and ends here before any parser runs.
        if (fileNameToContent.isEmpty()) {
            throw new ApplicationException("The archive with test case data is empty or is not a zip archive");
        }

        // Only an entry named exactly messages.json selects descriptor mode; in that mode the file
        // name patterns of the request are not used.
        List<UploadedMessagesPackageDto> packages = fileNameToContent.containsKey(DESCRIPTOR_FILE_NAME)
            ? parseByDescriptor(fileNameToContent, agentObjectType)
            : parseByFileNamePatterns(request, fileNameToContent, agentObjectType);

        // Both parsers can return an empty list: a descriptor holding "[]", or an archive where no
        // file matches either pattern.
        if (packages.isEmpty()) {
            throw new ApplicationException("No message groups were found in the archive with test case data");
        }
        log.debug("{} message groups were extracted from the archive", packages.size());
        request.setMessagesPackageDtos(packages);
    }

    private static Map<String, byte[]> readArchive(InputStream archiveWithTestCaseData) {
        // Keeps archive order; two entries whose names normalize to the same string leave only the
        // later entry's content.
        Map<String, byte[]> fileNameToContent = new LinkedHashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(archiveWithTestCaseData)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    // readAllBytes reads only the current entry, so every file is held in memory
                    // in full.
                    fileNameToContent.put(normalizeFileName(zipEntry.getName()), zipInputStream.readAllBytes());
                }
                // Moves to the end of the entry, which matters for directory entries whose data is
                // never read.
                zipInputStream.closeEntry();
            }
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't read the archive with test case data: " + ex.getMessage(), ex);
        }
        return fileNameToContent;
    }

    /**
     * Builds one package per element of the descriptor array, filling each message DTO from its
     * JSON and attaching the archive files it names.
     */
    private static List<UploadedMessagesPackageDto> parseByDescriptor(Map<String, byte[]> fileNameToContent, IntegrationObjectType agentObjectType) {
        List<UploadedMessagesPackageDto> packages = new ArrayList<>();
        try {
            // Malformed JSON arrives as IOException and is reported by the catch below together
            // with the descriptor name.
            JsonNode descriptor = OBJECT_MAPPER.readTree(fileNameToContent.get(DESCRIPTOR_FILE_NAME));
            if (!descriptor.isArray()) {
                throw new ApplicationException(String.format("%s must contain an array of message groups", DESCRIPTOR_FILE_NAME));
            }
            for (JsonNode packageNode : descriptor) {
                UploadedMessagesPackageDto uploadedMessagesPackageDto = new UploadedMessagesPackageDto();
                // A missing or null field gives null here, and a missing testWithAggregator gives
                // false.
                uploadedMessagesPackageDto.setCorrelationId(packageNode.path("correlationId").asText(null));
                uploadedMessagesPackageDto.setMessageInfo(packageNode.path("messageInfo").asText(null));
                uploadedMessagesPackageDto.setPartnerInfo(packageNode.path("partnerInfo").asText(null));
                uploadedMessagesPackageDto.setTestWithAggregator(packageNode.path("testWithAggregator").asBoolean(false));
                // path gives a missing node for an absent "messages" field, and that node iterates
                // as empty, so such a package is added with no messages.
                for (JsonNode messageNode : packageNode.path("messages")) {
                    // The class is resolved per message, so a null agent type fails only once a
                    // message is reached.
                    AbstractUploadedMessageDto messageDto = OBJECT_MAPPER.treeToValue(messageNode, resolveMessageDtoClass(agentObjectType));
                    // The payload name is mandatory and must exist in the archive; the dynamic
                    // configuration name is optional, but when given it must exist too.
                    messageDto.setPayload(getFile(fileNameToContent, messageDto.getPayloadFilename(), true));
                    messageDto.setDynamicConfiguration(getFile(fileNameToContent, messageDto.getDynamicConfigurationFilename(), false));
                    // Checked after the file lookups, so a missing file is reported before a
                    // missing direction.
                    if (messageDto.getDirection() == null) {
                        throw new ApplicationException(String.format("Direction is not set for message with payload %s", messageDto.getPayloadFilename()));
                    }
                    uploadedMessagesPackageDto.getMessages().add(messageDto);
                }
                packages.add(uploadedMessagesPackageDto);
            }
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Couldn't parse %s: %s", DESCRIPTOR_FILE_NAME, ex.getMessage()), ex);
        }
        return packages;
    }

    /**
     * Each inbound match opens a package; outbound matches are collected and appended to the
     * package with the same correlation afterwards.
     */
    private static List<UploadedMessagesPackageDto> parseByFileNamePatterns(
        CreateTestcasesManuallyRequest request,
        Map<String, byte[]> fileNameToContent,
        IntegrationObjectType agentObjectType
    ) {
        // Both patterns must define a named group "correlation", because group("correlation") is
        // called on every match below.
        Pattern inboundPattern = Pattern.compile(request.getInboundPayloadFileNamePattern());
        Pattern outboundPattern = Pattern.compile(request.getOutboundPayloadFileNamePattern());

        // sorted by correlation so that the groups and their outbound messages keep a stable order
        Map<String, UploadedMessagesPackageDto> correlationToPackage = new TreeMap<>();
        // Outbound messages wait here because their inbound file may sort after them; they are
        // attached only after all files have been seen.
        Map<String, List<AbstractUploadedMessageDto>> correlationToOutboundMessages = new TreeMap<>();

        // Iterates a copy sorted by name, so the outbound files of one correlation are added in
        // file name order, e.g. order1_out_a.xml before order1_out_b.xml.
        for (Map.Entry<String, byte[]> file : new TreeMap<>(fileNameToContent).entrySet()) {
            // Keeps the part after the last slash; the prepended slash makes a name without
            // folders come back whole, so both "order1_in.xml" and "in/order1_in.xml" give
            // "order1_in.xml".
            String baseName = StringUtils.substringAfterLast("/" + file.getKey(), "/");
            Matcher inboundMatcher = inboundPattern.matcher(baseName);
            Matcher outboundMatcher = outboundPattern.matcher(baseName);
            // The whole base name must match, and the inbound pattern is tried first, so a name
            // matching both patterns counts as inbound.
            if (inboundMatcher.matches()) {
                String correlation = inboundMatcher.group("correlation");
                // Only base names are matched, so two inbound files with the same correlation in
                // different folders also collide here.
                if (correlationToPackage.containsKey(correlation)) {
                    throw new ApplicationException(String.format("More than one inbound file found for correlation %s", correlation));
                }
                UploadedMessagesPackageDto uploadedMessagesPackageDto = new UploadedMessagesPackageDto();
                uploadedMessagesPackageDto.setCorrelationId(correlation);
                // The payload title keeps the full archive path, not the base name.
                uploadedMessagesPackageDto.getMessages().add(createMessageDto(agentObjectType, Direction.INBOUND, file.getKey(), file.getValue()));
                correlationToPackage.put(correlation, uploadedMessagesPackageDto);
            } else if (outboundMatcher.matches()) {
                correlationToOutboundMessages
                    .computeIfAbsent(outboundMatcher.group("correlation"), key -> new ArrayList<>())
                    .add(createMessageDto(agentObjectType, Direction.OUTBOUND, file.getKey(), file.getValue()));
            } else {
                log.debug("File {} of the archive matches neither inbound nor outbound file name pattern, skipped", file.getKey());
            }
        }

        // Every outbound correlation needs an inbound package; e.g. files order1_in.xml and
        // order2_out.xml with correlations order1 and order2 fail here for order2.
        for (Map.Entry<String, List<AbstractUploadedMessageDto>> outboundMessages : correlationToOutboundMessages.entrySet()) {
            UploadedMessagesPackageDto uploadedMessagesPackageDto = correlationToPackage.get(outboundMessages.getKey());
            if (uploadedMessagesPackageDto == null) {
                throw new ApplicationException(String.format(
                    "Outbound files with correlation %s have no inbound file in the archive", outboundMessages.getKey()
                ));
            }
            uploadedMessagesPackageDto.getMessages().addAll(outboundMessages.getValue());
        }
        // Packages come out in correlation order, each with its inbound message first and its
        // outbound messages after it.
        return new ArrayList<>(correlationToPackage.values());
    }

    private static AbstractUploadedMessageDto createMessageDto(IntegrationObjectType agentObjectType, Direction direction, String fileName, byte[] content) {
        try {
            // The chosen DTO class needs a no-argument constructor; any reflection failure is
            // wrapped below.
            AbstractUploadedMessageDto messageDto = resolveMessageDtoClass(agentObjectType).getDeclaredConstructor().newInstance();
            messageDto.setDirection(direction);
            messageDto.setPayloadFilename(fileName);
            messageDto.setPayload(toByteArray(fileName, content));
            return messageDto;
        } catch (ReflectiveOperationException ex) {
            throw new ApplicationException("Couldn't create uploaded message for " + fileName, ex);
        }
    }

    /**
     * Maps the agent integration object type to the message DTO class used by both parsers.
     */
    private static Class<? extends AbstractUploadedMessageDto> resolveMessageDtoClass(IntegrationObjectType agentObjectType) {
        if (agentObjectType == null) {
            throw new ApplicationException("Type of the agent integration object is unknown");
        }
        // Every object type not listed here falls to the PRO DTO class.
        return switch (agentObjectType) {
            case B2B_SCENARIO -> B2BScenarioUploadedMessageDto.class;
            case IFLOW, CHAIN, EVENT_MESH -> CpiIFlowUploadedMessageDto.class;
            default -> ProUploadedMessageDto.class;
        };
    }

    /**
     * Resolves a file named in the descriptor: mandatory is set for the payload and unset for the
     * dynamic configuration.
     */
    private static ByteArray getFile(Map<String, byte[]> fileNameToContent, String fileName, boolean mandatory) {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(fileName)) {
            if (mandatory) {
                throw new ApplicationException("Payload file name is not set for a message in " + DESCRIPTOR_FILE_NAME);
            }
            return null;
        }
        // The referenced name is normalized like the entry names, so ".\\payloads\\a.xml" finds
        // the entry "payloads/a.xml".
        byte[] content = fileNameToContent.get(normalizeFileName(fileName));
        if (content == null) {
            throw new ApplicationException(String.format("File %s referenced in %s is not found in the archive", fileName, DESCRIPTOR_FILE_NAME));
        }
        // an empty dynamic configuration counts as absent, as in the manual upload
        if (!mandatory && content.length == 0) {
            return null;
        }
        return toByteArray(fileName, content);
    }

    private static ByteArray toByteArray(String fileName, byte[] content) {
        ByteArray byteArray = new ByteArray();
        byteArray.setTitle(fileName);
        byteArray.setBytes(content);
        // The encoding is always recorded as UTF-8, whatever bytes the file holds.
        byteArray.setEncoding("UTF-8");
        return byteArray;
    }

    private static String normalizeFileName(String fileName) {
        // Turns backslashes into slashes, then drops one leading "./"; e.g. ".\\dir\\a.xml"
        // becomes "dir/a.xml".
        return StringUtils.removeStart(fileName.replace('\\', '/'), "./");
    }

    /**
     * Mixed into AbstractUploadedMessageDto by the mapper, so type info declared for that class is
     * switched off when messages are read from the descriptor.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
    private interface NoTypeInfo {
    }
}
