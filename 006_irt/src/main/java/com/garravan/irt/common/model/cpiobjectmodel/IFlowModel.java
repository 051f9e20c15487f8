/*
 * Wraps a zipped bundle and reads pieces of it on demand. Instances come only from the static
 * create factories, because the constructor is private; the variant taking
 * CpiIntegrationObjectData also copies the archive bytes and seeds the initial sender metadata
 * list. getModelXml scans the archive for the first entry ending in .iflw, while
 * getIFlowModelFiles walks every entry and also collects the metainfo.prop and parameters.prop
 * text. Both read bundledModel on each call, so replacing it through setBundledModel changes what
 * later calls return. Both log any failure and rethrow it as ApplicationModelException.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.util.FingerprintUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.MutablePair;

@Getter
@ToString(callSuper=true)
@Setter
@Slf4j
public class IFlowModel extends CpiObjectModel {

    public static final String CLIENT_CERTIFICATE_AUTH_TYPE = "ClientCertificate";

    private String cloudConnectorUrl;
    private String locationId;
    /**
     * Defaults to true for every model built through the create factories unless a caller sets it
     * later.
     */
    private boolean onPremise = true;

    @ToString.Exclude
    private List<SenderMetadata> senderMetadataList = new ArrayList<>();
    /**
     * Has no setter, so it can only be filled by mutating the list returned from its getter, as
     * the create factory below does; it is left out of toString along with the current list.
     */
    @ToString.Exclude
    @Setter(AccessLevel.NONE)
    private List<SenderMetadata> initialSenderMetadataList = new ArrayList<>();
    
    /**
     * Appends the standard-type list before the non-standard one, skips either list when it is
     * null and keeps duplicates, so the same entry passed in both lists appears twice.
     */
    public static IFlowModel create(CpiIntegrationObjectData iFlowData,
                                    List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
                                    List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList) {
        // ArrayUtils.clone copies the byte array, so later changes to the source object's array do
        // not reach this model; a null array stays null.
        IFlowModel iFlowModel = create(
            iFlowData.getTechnicalName(),
            ArrayUtils.clone(iFlowData.getArtifactModel().getBundledModel())
        );
        if (standardComponentTypeInitialSenderMetadataList != null) {
            iFlowModel.getInitialSenderMetadataList().addAll(standardComponentTypeInitialSenderMetadataList);
        }
        if (notStandardComponentTypeInitialSenderMetadataList != null) {
            iFlowModel.getInitialSenderMetadataList().addAll(notStandardComponentTypeInitialSenderMetadataList);
        }
        return iFlowModel;
    }

    /**
     * Stores the given array as is, without copying it.
     */
    public static IFlowModel create(String iFlowTechnicalName, byte[] bundledModel) {
        IFlowModel model = new IFlowModel();
        model.technicalName = iFlowTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Private so that instances can only come from the create factories.
     */
    private IFlowModel() {
    }

    /**
     * Replaces the archive that getModelXml, getIFlowModelFiles and the fingerprint read; the
     * array is stored without a copy.
     */
    public void setBundledModel(byte[] bundledModel) {
        this.bundledModel = bundledModel;
    }

    @Override
    public String getPayloadExtension() {
        return "iflw";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        // The check runs before the try block, so whatever it raises is not caught and rewrapped
        // by the handler below.
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Returns on the first match, so any later .iflw entries in the archive are never
                // read.
                if (sourceFileName.endsWith(".iflw")) {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipIn.closeEntry();
                    return new MutablePair<>(sourceFileName, file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // Thrown inside the try block, so it is caught by the handler below and rethrown with
            // the error prefix added to its message.
            throw new ApplicationModelException("Couldn't find iflow model file in the archive.");
        } catch (Exception ex) {
            log.error("Error occurred while fetching iFlow Bpmn Model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching iFlow Bpmn Model: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String calculateFingerprint() {
        // Delegates to FingerprintUtils, passing the whole model rather than just the bytes.
        return FingerprintUtils.calculateFingerprintForArchivedBundleModel(this);
    }

    /**
     * Unlike getModelXml it reads every entry, and the name checks use endsWith, so a match in any
     * folder of the archive counts.
     */
    public IFlowModelFiles getIFlowModelFiles() {
        IFlowModelFiles iFlowModelFiles = new IFlowModelFiles();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith(".iflw")) {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    // A later .iflw entry overwrites an earlier one, so with several matches the
                    // last one in the archive is kept.
                    iFlowModelFiles.setBpmnModel(file);
                } else if (sourceFileName.endsWith("metainfo.prop")) {
                    String metainfoFileContent = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    iFlowModelFiles.setMetainfoContent(metainfoFileContent);
                } else if (sourceFileName.endsWith("parameters.prop")) {
                    String parametersProp = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    iFlowModelFiles.setParametersProp(parametersProp);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // Only the bpmn model is required; a missing metainfo.prop leaves the empty default
            // and a missing parameters.prop leaves null.
            if (iFlowModelFiles.getBpmnModel() != null) {
                return iFlowModelFiles;
            } else {
                throw new ApplicationModelException("Couldn't find iflow model file in the archive.");
            }
        } catch (Exception ex) {
            log.error("Error occurred while fetching iFlow Bpmn Model and metainfo: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching iFlow Bpmn Model and metainfo: " + ex.getMessage(), ex);
        }
    }
}
