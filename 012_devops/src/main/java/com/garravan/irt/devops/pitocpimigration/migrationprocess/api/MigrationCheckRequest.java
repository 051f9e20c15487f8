/*
 * Carries the settings for checking a migration of a PI integration object into CPI iflows: agent,
 * name prefixes, target package, per-inbound-iflow data, XSLT keys, receiver settings, resources
 * and options. validate registers every failed field check on one Validator and calls
 * throwIfAtLeastOneErrorRegistered last, so one IllegalArgumentException reports the problems
 * found. initProfileTypeIfNull should run before initRuntimeProfileIfNull, because the latter only
 * fills in a runtime profile when the request-level options already exist.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class MigrationCheckRequest extends AbstractProcessRequest {

    private String piIntegrationObjectId;
    private String cpiAgentId;
    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;
    private boolean initialCheck;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;
    private String packageName;
    private List<XsltKeyWithFilePath> xsltKeysWithFilePath;
    private List<ReceiverSettings> receiverSettingsList;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;


    public void initProfileTypeIfNull() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        // Going through the getter turns a null list into an empty one, so the loop simply does
        // nothing and never throws here.
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.getMigrationOptions() == null) {
                iFlowMigrationData.setMigrationOptions(new MigrationOptions());
            }
        }
    }

    public void initRuntimeProfileIfNull() {
        // Only the request-level options get the default runtime profile; options on each
        // IFlowMigrationData are left as they are.
        if (migrationOptions != null && migrationOptions.getRuntimeProfile() == null) {
            migrationOptions.setRuntimeProfile("iflmap");
        }
    }

    /**
     * The list is created lazily and stored, so this getter never returns null and later additions
     * to the returned list stick to the request.
     */
    public List<IFlowMigrationData> getInboundIflowMigrationDataList() {
        if (inboundIflowMigrationDataList == null) {
            inboundIflowMigrationDataList = new ArrayList<>();
        }
        return inboundIflowMigrationDataList;
    }

    /**
     * Kept out of JSON because it is derived. On an empty list get(0) throws
     * IndexOutOfBoundsException, which validate guards against by requiring at least one entry.
     */
    @JsonIgnore
    public IFlowMigrationData getFirstIflowMigrationData() {
        return getInboundIflowMigrationDataList().get(0);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationCheckRequest is not valid: ");

        validator.requireStringIsNotBlank(piIntegrationObjectId, "piIntegrationObjectId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(iflowTechnicalNamePrefix, "iflowTechnicalNamePrefix must be defined");
        validator.requireStringIsNotBlank(iflowDisplayedNamePrefix, "iflowDisplayedNamePrefix must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");

        // Reads the field, not the getter, so a null list is reported instead of being replaced by
        // an empty one.
        validator.requireCollectionIsNotEmpty(inboundIflowMigrationDataList, "it must have at least one IFlowMigrationData object");

        // emptyIfNull lets the loop run safely when the list is null, since the missing list was
        // already registered as an error above.
        for (IFlowMigrationData iFlowMigrationData : CollectionUtils.emptyIfNull(inboundIflowMigrationDataList)) {
            // Excluded iflows need no names, as they are not migrated.
            if (iFlowMigrationData.isExcluded()) {
                continue;
            }
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowTechnicalName(), "iflowTechnicalName must be defined for IFlowMigrationData object");
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowDisplayedName(), "iflowDisplayedName must be defined for IFlowMigrationData object");
        }

        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }

    @Setter
    @Getter
    @ToString
    public static class XsltKeyWithFilePath {

        /**
         * useCloudConnector is a Boolean, so it can be null as well as true or false.
         */
        private XsltKey xsltKey;
        private String migrationTemplateId;
        private Boolean useCloudConnector;

    }
}
