/*
 * Builds and reads ExternalIntegration entities for an organization through
 * ExternalIntegrationDao. Reads run the DAO's criteria search and, unless the caller opts out,
 * pass the resulting list to ExternalIntegration.replacePasswordByStub. Writes go through
 * setExternalIntegrationFields, which copies the request's name and type and stamps the modifier
 * and the current time. For basic-auth additional data it also encrypts the supplied password with
 * GarravanCipher, or keeps the stored password on an update, before reserializing the additional
 * data.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class ExternalIntegrationSearchService {

    private final ExternalIntegrationDao externalIntegrationDao;

    /**
     * Builds a criteria holding only the organization id and searches with batch mode off. The
     * stub step always runs here, unlike in the three-argument searchByCriteria, where the caller
     * can turn it off.
     */
    public List<ExternalIntegration> getAllExternalIntegrations(String organizationId) {
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        ExternalIntegration.replacePasswordByStub(externalIntegrations);
        return externalIntegrations;
    }

    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria) {
        // Defaults to stubbing passwords and to a non-batch search.
        return searchByCriteria(externalIntegrationSearchCriteria, true, false);
    }

    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria,
                                                      boolean replacePasswordByStub, boolean batchMode) {
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, batchMode);
        if (replacePasswordByStub) {
            ExternalIntegration.replacePasswordByStub(externalIntegrations);
        }
        return externalIntegrations;
    }

    /**
     * Creates a new entity for the organization and passes update as false. Any basic-auth
     * password in the request is therefore encrypted, even when it is the literal stub.
     */
    public ExternalIntegration initExternalIntegration(CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest,
                                                       String organizationId, String modifiedBy) {
        ExternalIntegration externalIntegration = new ExternalIntegration();
        externalIntegration.setOrganizationId(organizationId);
        setExternalIntegrationFields(createExternalIntegrationRequest, modifiedBy, externalIntegration, false);
        return externalIntegration;
    }

    /**
     * For updates the caller passes the existing entity. Its stored additional data must still be
     * intact when this runs, because the stub case reads the old password from it.
     */
    public void setExternalIntegrationFields(CreateOrUpdateExternalIntegrationRequest createOrUpdateExternalIntegrationRequest, String modifiedBy, ExternalIntegration externalIntegration, boolean update) {
        externalIntegration.setName(createOrUpdateExternalIntegrationRequest.getName());
        externalIntegration.setIntegrationType(createOrUpdateExternalIntegrationRequest.getIntegrationType());
        externalIntegration.setModifiedBy(modifiedBy);
        externalIntegration.setModificationDate(new Date());

        ExternalIntegration.AdditionalData deserializedAdditionalData = ExternalIntegration.deserializeAdditionalData(createOrUpdateExternalIntegrationRequest.getAdditionalData());
        if (deserializedAdditionalData.isBasicAuth()) {
            String password = deserializedAdditionalData.getPassword();
            // the stub value means the stored password is kept on update
            if ("SECURED".equals(password) && update) {
                // This read must come before setDeserializedAdditionalData below, because that
                // call replaces the data the old password is read from.
                password = externalIntegration.getDeserializedAdditionalData().getPassword();
            } else {
                password = GarravanCipher.create().encrypt(password);
            }
            deserializedAdditionalData.setPassword(password);
        }
        externalIntegration.setDeserializedAdditionalData(deserializedAdditionalData);
        // Serializing after the swap keeps the entity's serialized form in step with the new
        // deserialized data, including the encrypted or carried-over password.
        externalIntegration.serializeAdditionalData();
    }

}
