/*
 * Replaces the XSLT payload of known default PI-to-CPI migration templates and marks them as
 * available for the cloud connector. A static table maps ten template names to classpath XSLT
 * files. processForOrganization loads the organization's templates and looks up each name. For
 * each match it reads the file through the injected ResourceLoader, stores the bytes, sets
 * availability and updates the template with the given batchMode.
 */
package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import static java.util.Map.entry;

@Service
@Slf4j
public class UpdateMigrationTemplatesForCloudConnectorSupport extends DataMigration {

    private static final String PROPERTY_NAME = "migrationTemplatesForCloudConnectorSupportV2604AreUpdated";

    /**
     * Keys are matched exactly against template names, so any difference in case or spacing skips
     * a template. Map.ofEntries builds an immutable map and rejects duplicate keys when the class
     * loads.
     */
    private static final Map<String, String> TEMPLATE_NAME_TO_RESOURCE_PATH = Map.ofEntries(
        entry("file sender default", "classpath:v2604/pitocpimigrationtemplates/file/sender-default.xslt"),
        entry("file receiver default", "classpath:v2604/pitocpimigrationtemplates/file/receiver-default.xslt"),
        entry("http receiver default", "classpath:v2604/pitocpimigrationtemplates/http/receiver-default.xslt"),
        entry("http_aae receiver default", "classpath:v2604/pitocpimigrationtemplates/http_aae/receiver-default.xslt"),
        entry("idoc receiver default", "classpath:v2604/pitocpimigrationtemplates/idoc/receiver-default.xslt"),
        entry("idoc_aae receiver default", "classpath:v2604/pitocpimigrationtemplates/idoc_aae/receiver-default.xslt"),
        entry("jms sender default", "classpath:v2604/pitocpimigrationtemplates/jms/sender-default.xslt"),
        entry("jms receiver default", "classpath:v2604/pitocpimigrationtemplates/jms/receiver-default.xslt"),
        entry("rest receiver default", "classpath:v2604/pitocpimigrationtemplates/rest/receiver-default.xslt"),
        entry("soap receiver default", "classpath:v2604/pitocpimigrationtemplates/soap/receiver-default.xslt")
    );

    private final MigrationTemplateDao migrationTemplateDao;

    private final ResourceLoader resourceLoader;

    public UpdateMigrationTemplatesForCloudConnectorSupport(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        MigrationTemplateDao migrationTemplateDao,
        ResourceLoader resourceLoader
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
        this.resourceLoader = resourceLoader;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId, batchMode);

        int updatedCount = 0;
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            // Templates whose name is not a key are left untouched. For example, a template named
            // "soap sender default" has no entry and is skipped.
            String resourcePath = TEMPLATE_NAME_TO_RESOURCE_PATH.get(migrationTemplate.getName());
            if (resourcePath == null) {
                continue;
            }

            Resource resource = resourceLoader.getResource(resourcePath);
            // A mapped but absent resource only produces a warning. The migration continues with
            // the remaining templates, and this template keeps its old payload and availability.
            if (!resource.exists()) {
                log.warn("Migration template resource {} not found; skipping", resourcePath);
                continue;
            }

            // try-with-resources closes the stream on both success and failure. The whole file is
            // read into memory as the new payload.
            try (InputStream inputStream = resource.getInputStream()) {
                migrationTemplate.setXsltPayload(IOUtils.toByteArray(inputStream));
            } catch (IOException ex) {
                // Read failures are rethrown unchecked together with the path. This ends
                // processing for the organization before the template is marked or updated.
                throw new RuntimeException("Can't read migration template xslt " + resourcePath, ex);
            }
            // Availability is set only after the payload has been replaced, so a template is
            // marked AVAILABLE only when its new XSLT was read successfully.
            migrationTemplate.setCloudConnectorAvailability(CloudConnectorAvailability.AVAILABLE);

            migrationTemplateDao.update(migrationTemplate, batchMode);
            // Only templates that were actually updated are counted. Unmapped names and missing
            // resources are not included.
            updatedCount++;
        }

        log.info("{} migration templates were updated for v2604 cloud connector support", updatedCount);
    }
}
