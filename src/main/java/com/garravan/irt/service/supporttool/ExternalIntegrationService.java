package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.dao.service.ExternalIntegrationSearchService;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * External integrations (e-mail recipients, HTTP webhooks) that alert rules notify.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalIntegrationService {

    private final ExternalIntegrationDao externalIntegrationDao;
    private final ExternalIntegrationSearchService externalIntegrationSearchService;

    @Transactional
    public ExternalIntegration createExternalIntegration(CreateOrUpdateExternalIntegrationRequest request, String organizationId, String currentUserName) {
        log.debug("#createExternalIntegration: {}, organizationId={}", request, organizationId);
        validate(request);
        ExternalIntegration externalIntegration = externalIntegrationSearchService.initExternalIntegration(request, organizationId, currentUserName);
        externalIntegration.setCreatedBy(currentUserName);
        externalIntegration.setCreationDate(new Date());
        externalIntegrationDao.insert(externalIntegration);
        return externalIntegration;
    }

    @Transactional
    public ExternalIntegration updateExternalIntegration(String id, CreateOrUpdateExternalIntegrationRequest request, String organizationId, String currentUserName) {
        log.debug("#updateExternalIntegration: id={}, {}, organizationId={}", id, request, organizationId);
        validate(request);
        ExternalIntegration externalIntegration = getExisting(id, organizationId);
        externalIntegrationSearchService.setExternalIntegrationFields(request, currentUserName, externalIntegration, true);
        externalIntegrationDao.update(externalIntegration);
        return externalIntegration;
    }

    @Transactional
    public void deleteExternalIntegration(String id, String organizationId) {
        log.debug("#deleteExternalIntegration: id={}, organizationId={}", id, organizationId);
        getExisting(id, organizationId);
        externalIntegrationDao.deleteById(id);
    }

    private ExternalIntegration getExisting(String id, String organizationId) {
        ExternalIntegration externalIntegration = externalIntegrationDao.getByIdAndOrganizationId(id, organizationId);
        if (externalIntegration == null) {
            throw new ApplicationException(String.format("Cannot find integration with id %s", id));
        }
        return externalIntegration;
    }

    private static void validate(CreateOrUpdateExternalIntegrationRequest request) {
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("Integration name must not be empty");
        }
        if (request.getIntegrationType() == null) {
            throw new ApplicationException("Integration type must be set");
        }
    }
}
