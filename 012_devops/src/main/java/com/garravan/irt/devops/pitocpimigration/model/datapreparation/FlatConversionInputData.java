/*
 * Flattens a ConversionInputData into a form Jackson can write to JSON for an archive, and
 * rebuilds it from that archive. The constructor turns each keyed map into a list of small holder
 * objects. It moves the channel and XSLT payload bytes out into payloadsMap under relative archive
 * paths, and that map is left out of the JSON. toConversionInputData reverses this: it reads each
 * payload back through getPayload from a file at the stored path under a root directory, then
 * rebuilds the maps and reapplies the other settings with the with* chain. So the bytes held in
 * payloadsMap must exist as files at those paths under the root before the reverse call.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.io.FileUtils;

/**
 * Field visibility ANY lets Jackson read and write these private fields directly, since the outer
 * class declares no getters or setters for them; the no-arg constructor is the one used on
 * deserialization.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@NoArgsConstructor
public class FlatConversionInputData {

    private IntegratedConfiguration750 integratedConfiguration750;
    /**
     * One entry per channel, holding the channel object inline and only the relative path of its
     * payload file.
     */
    private List<ChannelInputDataForArchive> channelInputDataList = new ArrayList<>();
    /**
     * One entry per XSLT; the payload stays out of the JSON and is referenced by pathToFile.
     */
    private List<XsltInputDataForArchive> xsltInputDataDataList = new ArrayList<>();
    /**
     * Operation mapping and operation entities are kept inline in full, with no separate payload
     * file.
     */
    private List<OperationMappingEntityInputDataForArchive> operationMappingEntityList = new ArrayList<>();
    private List<OperationEntityInputDataForArchive> operationEntityList = new ArrayList<>();
    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements;
    /**
     * These settings are copied over unchanged in both directions.
     */
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;
    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap;
    private Map<String, LinkedHashSet<String>> swcIdsMapping;
    private String locationId;
    private String runtimeProfile;

    /**
     * Keyed by the same relative path stored in the list entries, for example "channels/<formatted
     * id>.xml". It is filled only by the converting constructor; an instance built by Jackson has
     * this map empty, because of the initializer and JsonIgnore.
     */
    @Getter
    @JsonIgnore
    private Map<String, byte[]> payloadsMap = new HashMap<>();

    /**
     * Runs one pass per source map; the two payload-bearing passes add one list entry and one
     * payloadsMap entry per item.
     */
    public FlatConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration750 = conversionInputData.getIntegratedConfiguration();

        for (var entry : conversionInputData.getChannelsMap().entrySet()) {
            CommunicationChannelID communicationChannelID = entry.getKey();
            ChannelData channelData = entry.getValue();

            // The channel ID's string form is made file-safe by FileNameFormatter; if two IDs
            // format to the same name, the later payload replaces the earlier one in payloadsMap
            // while both list entries keep the shared path.
            String pathToFile = String.format("channels/%s.xml", FileNameFormatter.formatStringForFileName(communicationChannelID.toString()));
            channelInputDataList.add(new ChannelInputDataForArchive(
                    communicationChannelID,
                    channelData.getCommunicationChannel(),
                    pathToFile
            ));

            payloadsMap.put(pathToFile, channelData.getPayload());
        }

        for (var entry : conversionInputData.getXsltMap().entrySet()) {
            XsltKey xsltKey = entry.getKey();
            XsltData xsltData = entry.getValue();

            String migrationTemplateName = xsltData.getMigrationTemplateName();
            // Unlike the channel path, the template name is used without formatting, so a name
            // "Map1" gives "xslt/Map1.xslt", and equal names share one path.
            String pathToFile = String.format("xslt/%s.xslt", migrationTemplateName);
            xsltInputDataDataList.add(new XsltInputDataForArchive(
                    xsltKey,
                    xsltData.getMigrationTemplateId(),
                    migrationTemplateName,
                    pathToFile,
                    xsltData.getUseCloudConnector()
            ));

            // Only the bytes go to payloadsMap; the key, template id, name and cloud-connector
            // flag stay in the list entry.
            payloadsMap.put(pathToFile, xsltData.getXsltPayload());
        }

        for (var entry : conversionInputData.getOperationMappingEntityMap().entrySet()) {
            operationMappingEntityList.add(new OperationMappingEntityInputDataForArchive(
                    entry.getKey(),
                    entry.getValue()
            ));
        }

        for (var entry : conversionInputData.getOperationEntityMap().entrySet()) {
            operationEntityList.add(new OperationEntityInputDataForArchive(
                    entry.getKey(),
                    entry.getValue()
            ));
        }

        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = conversionInputData.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap();
        this.messageMappingNameToB2BMessageMappingParametersMap = conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap();
        this.swcIdsMapping = conversionInputData.getSwcIdsMapping();
        this.locationId = conversionInputData.getLocationId();
        this.runtimeProfile = conversionInputData.getRuntimeProfile();
    }

    /**
     * Reads every payload from disk relative to rootPath, so a single missing or out-of-root file
     * aborts the whole rebuild with an exception. Lists become HashMaps, so list order is not kept
     * and a repeated key keeps the last entry.
     */
    public ConversionInputData toConversionInputData(Path rootPath) throws Exception {
        var channelsMap = new HashMap<CommunicationChannelID, ChannelData>();
        for (ChannelInputDataForArchive channelInputDataForArchive : channelInputDataList) {
            // The payload bytes come from the file, not from payloadsMap, which is empty after
            // deserialization.
            ChannelData channelData = ChannelData.of(
                    channelInputDataForArchive.getCommunicationChannel(),
                    getPayload(rootPath, channelInputDataForArchive.getPathToFile())
            );
            channelsMap.put(channelInputDataForArchive.getCommunicationChannelID(), channelData);
        }

        var xsltMap = new HashMap<XsltKey, XsltData>();
        for (XsltInputDataForArchive xsltInputDataForArchive : xsltInputDataDataList) {
            XsltData xsltData = XsltData.of(
                    xsltInputDataForArchive.getMigrationTemplateId(),
                    xsltInputDataForArchive.getMigrationTemplateName(),
                    getPayload(rootPath, xsltInputDataForArchive.getPathToFile()),
                    xsltInputDataForArchive.getUseCloudConnector()
            );
            xsltMap.put(xsltInputDataForArchive.getXsltKey(), xsltData);
        }

        // These two maps are rebuilt purely from the JSON fields, with no file access.
        var operationMappingEntityMap = new HashMap<DesignObjectID, OperationMappingEntity>();
        for (OperationMappingEntityInputDataForArchive operationMappingEntityInputDataForArchive : operationMappingEntityList) {
            operationMappingEntityMap.put(
                    operationMappingEntityInputDataForArchive.getOperationMappingId(),
                    operationMappingEntityInputDataForArchive.getOperationMappingEntity()
            );
        }

        var operationEntityMap = new HashMap<DesignObjectID, OperationEntity>();
        for (OperationEntityInputDataForArchive operationEntityInputDataForArchive : operationEntityList) {
            operationEntityMap.put(
                    operationEntityInputDataForArchive.getOperationId(),
                    operationEntityInputDataForArchive.getOperationEntity()
            );
        }

        // The five map-like parts go through the constructor, and every other field is applied
        // through the with* calls, mirroring the assignments in the converting constructor.
        return new ConversionInputData(
                integratedConfiguration750, channelsMap, xsltMap, operationMappingEntityMap, operationEntityMap
        ).withMigrationOptions(migrationOptions)
                .withIflowParameters(iflowParameters)
                .withIcoParameters(icoParameters)
                .withModuleReplacements(moduleReplacements)
                .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap)
                .withMessageMappingNameToB2BMessageMappingDataMap(messageMappingNameToB2BMessageMappingParametersMap)
                .withSwcIdsMapping(swcIdsMapping)
                .withLocationId(locationId)
                .withRuntimeProfile(runtimeProfile);
    }

    /**
     * Resolves fileToPath against rootPath and refuses any result outside it. Both paths are made
     * absolute and normalized first, so "." and ".." segments are collapsed before the check.
     * Example: root /data/a with "../b/x.xml" normalizes to /data/b/x.xml, which does not start
     * with /data/a, so an IOException is thrown.
     */
    private byte[] getPayload(Path rootPath, String fileToPath) throws IOException {
        Path basePath = rootPath.toAbsolutePath().normalize();
        Path filePath = Paths.get(
                rootPath.toString(),
                fileToPath
        ).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data/ab does not count as being inside
        // /data/a.
        if (!filePath.startsWith(basePath)) {
            throw new IOException(String.format("File path %s is outside of %s", fileToPath, basePath));
        }
        // Reads the whole file into memory; a missing or unreadable file surfaces as the
        // IOException from FileUtils.
        return FileUtils.readFileToByteArray(filePath.toFile());
    }

    /**
     * Holds one channel map entry; the getters, setters and no-arg constructor are what Jackson
     * uses to rebuild it.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class ChannelInputDataForArchive {
        private CommunicationChannelID communicationChannelID;
        private CommunicationChannel communicationChannel;
        private String pathToFile;
    }

    /**
     * Holds one XSLT map entry and the fields XsltData.of needs, with the payload replaced by its
     * path.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class XsltInputDataForArchive {
        private XsltKey xsltKey;
        private String migrationTemplateId;
        private String migrationTemplateName;
        private String pathToFile;
        /**
         * Boxed, so a null read from the JSON is passed to XsltData.of unchanged.
         */
        private Boolean useCloudConnector;
    }

    /**
     * Holds one operation mapping map entry, keyed by its design object ID.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class OperationMappingEntityInputDataForArchive {
        private DesignObjectID operationMappingId;
        private OperationMappingEntity operationMappingEntity;
    }

    /**
     * Holds one operation map entry, keyed by its design object ID.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class OperationEntityInputDataForArchive {
        private DesignObjectID operationId;
        private OperationEntity operationEntity;
    }
}
