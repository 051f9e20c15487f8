package com.garravan.irt.service;

import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.garravan.irt.service.openai.OpenAiClientCacheEvictor;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Organization settings kept as key/value properties. Properties whose name starts with "pwd" are
 * secrets: they are stored encrypted and never returned (the stub "SECURED" is returned instead;
 * sent back unchanged it keeps the stored value).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PropertyService implements PropertyServiceFacade {

    static final String SECRET_PROPERTY_PREFIX = "pwd";
    private static final Set<String> OPEN_AI_PROPERTIES = Set.of("pwdOpenAiApiKey", "openAiDefaultModel", "openAiDefaultTemperature", "enableGarravanBot");

    private final PropertyDao propertyDao;
    private final EmailSenderFactory emailSenderFactory;
    private final List<OpenAiClientCacheEvictor> openAiClientCacheEvictors;

    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names) {
        if (CollectionUtils.isEmpty(names)) {
            return new ArrayList<>();
        }
        List<Property> properties = propertyDao.getByOrganizationIdAndNames(organizationId, names, false);
        properties.forEach(PropertyService::hideSecret);
        return properties;
    }

    public Property getByOrganizationIdAndName(String organizationId, String name) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, false);
        hideSecret(property);
        return property;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false);
        hideSecret(property);
        return property;
    }

    @Transactional
    public void addOrUpdate(String organizationId, Map<String, String> properties) {
        log.debug("#addOrUpdate: organizationId={}, names={}", organizationId, properties.keySet());
        GarravanCipher cipher = GarravanCipher.create();
        boolean openAiSettingsChanged = false;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String name = entry.getKey();
            if (StringUtils.isBlank(name)) {
                continue;
            }
            String value = entry.getValue();
            Property existing = propertyDao.getByOrganizationIdAndName(organizationId, name, false);
            if (isSecret(name)) {
                if (Agent.PASSWORD_STUB.equals(value)) {
                    continue;
                }
                value = StringUtils.isEmpty(value) ? value : cipher.encrypt(value);
            }
            if (existing == null) {
                propertyDao.insert(new Property(organizationId, name, value), false);
            } else {
                existing.setValue(value);
                propertyDao.update(existing, false);
            }
            openAiSettingsChanged |= OPEN_AI_PROPERTIES.contains(name);
        }
        if (openAiSettingsChanged) {
            openAiClientCacheEvictors.forEach(evictor -> evictor.evictClient(organizationId));
        }
    }

    @Transactional
    public void deleteByNames(String organizationId, List<String> names) {
        log.debug("#deleteByNames: organizationId={}, names={}", organizationId, names);
        if (CollectionUtils.isEmpty(names)) {
            return;
        }
        propertyDao.deleteByOrganizationIdAndNames(organizationId, names, false);
        if (names.stream().anyMatch(OPEN_AI_PROPERTIES::contains)) {
            openAiClientCacheEvictors.forEach(evictor -> evictor.evictClient(organizationId));
        }
    }

    /**
     * Sends a test e-mail with the mail settings entered (not yet saved) by the user.
     */
    public TestEmailResponseDto testEmail(TestEmailDto testEmailDto, String organizationId) {
        log.debug("#testEmail: organizationId={}, to={}", organizationId, testEmailDto.getEmailTo());
        MailProperties mailProperties = new MailProperties(
            testEmailDto.getEmailFrom(),
            testEmailDto.getEmailTo(),
            testEmailDto.getMailProtocol(),
            testEmailDto.getSmtpHost(),
            testEmailDto.getSmtpPort(),
            testEmailDto.getSmtpUsername(),
            testEmailDto.getSmtpPassword(),
            testEmailDto.isEnableStartTLS()
        );
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailTo(testEmailDto.getEmailTo());
        mailSendRequest.setTypeOfContent("text/html");
        mailSendRequest.setEmailBody("This is a test e-mail sent from Garravan IRT to check the e-mail integration settings.");
        mailSendRequest.setHeaders(Map.of("Subject", "Garravan IRT: test e-mail"));
        mailSendRequest.setCheckEmailTo(true);
        mailSendRequest.setSmtpUrlCreator(new UrlEmailManager().defineSmtpUrlCreator(testEmailDto.getEmailTo(), "text/html"));
        try {
            emailSenderFactory.createEmailSender().sendEmail(mailSendRequest);
            return new TestEmailResponseDto(true, null);
        } catch (Exception ex) {
            log.warn("#testEmail: test e-mail could not be sent", ex);
            return new TestEmailResponseDto(false, ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    private static boolean isSecret(String name) {
        return name.startsWith(SECRET_PROPERTY_PREFIX);
    }

    private static void hideSecret(Property property) {
        if (property != null && isSecret(property.getKey()) && StringUtils.isNotEmpty(property.getValue())) {
            property.setValue(Agent.PASSWORD_STUB);
        }
    }
}
