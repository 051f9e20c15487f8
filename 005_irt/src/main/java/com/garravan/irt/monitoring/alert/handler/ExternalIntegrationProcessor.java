/*
 * Delivers an alert's notifications to the external integrations on its rule, either as an HTTP
 * POST webhook or as an email, and records one result per integration. The alert path loads the
 * alert's attachment payloads and checks whether automatic sending is allowed. It then turns the
 * alert into an AlertDto for each integration and hands it to processHttpsIntegration or
 * processEmailIntegration. Both build the subject and message through RuleEvaluator and choose
 * attachments with filterAttachmentsToSend. testIntegrations runs the same senders against a
 * rule's test XML and only returns the results. Errors raised while posting or mailing are caught
 * and stored as an ERROR result rather than thrown.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Assert;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.garravan.irt.service.supporttool.RuleEvaluator;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ExternalIntegrationProcessor {

    private final AlertDao alertDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final MailPropertiesService mailPropertiesService;

    /**
     * Bean chosen by qualifier; sendPostRequestToExternalSystem asks it for a new HttpClient on
     * every POST.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * Read from the report.url property and passed to RuleEvaluator when the subject and message
     * are built.
     */
    private final String serverUrl;

    private final EmailSender emailSender;
    private final UrlEmailManager urlEmailManager;

    public ExternalIntegrationProcessor(
        AlertDao alertDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MailPropertiesService mailPropertiesService,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("${report.url}") String serverUrl,
        EmailSenderFactory emailSenderFactory
    ) {
        this.alertDao = alertDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.mailPropertiesService = mailPropertiesService;
        this.httpClientsFactory = httpClientsFactory;
        this.serverUrl = serverUrl;
        // The sender is created once here, so every email sent by this bean goes through the same
        // instance.
        this.emailSender = emailSenderFactory.createEmailSender();
        // Chooses the SMTP URL creator for each mail request from its recipient and content type.
        this.urlEmailManager = new UrlEmailManager();
    }

    /**
     * Automatic entry point: the same as the flag variant with sendNotificationsManually false, so
     * a rule that disables automatic sending only gets REQUIRES_MANUAL_NOTIFICATION here.
     */
    @Transactional
    public void processExternalIntegrations(Alert alert) throws Exception {
        processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, false);
    }

    /**
     * Has three outcomes, and the alert is updated after each. With no integrations the status is
     * NOTIFICATIONS_WERE_NOT_SENT. If the rule opts out of automatic sending and the call is not
     * manual, nothing is sent and the status is REQUIRES_MANUAL_NOTIFICATION. Otherwise every HTTP
     * and EMAIL integration runs and the status becomes NOTIFICATIONS_WERE_SENT.
     */
    @Transactional
    public void processExternalIntegrationsWithSendNotificationsManuallyFlag(Alert alert, boolean sendNotificationsManually) throws Exception {
        log.debug("#processExternalIntegrations: alertId={}, sendNotificationsManually={}", alert.getId(), sendNotificationsManually);
        // Non-batch mode is used for every DAO call in this method.
        boolean batchMode = false;
        Rule rule = alert.getRule();
        // Returns before any attachment is loaded, since nothing will be sent.
        if (CollectionUtils.isEmpty(rule.getExternalIntegrations())) {
            log.debug("No external integrations were found for alert {}.", alert.getId());
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_NOT_SENT);
            alertDao.update(alert, batchMode);
            return;
        }


        // Attachment payloads are fetched and set on the alert before any DTO is built from it,
        // and this happens even when the manual-only check below then stops sending. The search is
        // scoped to the alert's organization.
        List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(alert.getOrganizationId());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);
        alert.setAttachments(blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, false));

        // A manual call overrides the rule's opt-out; without it, results are not produced and the
        // additional data is left as it was.
        if (rule.isDoNotSendNotificationsAutomatically() && !sendNotificationsManually) {
            alert.setNotificationsStatus(NotificationsStatus.REQUIRES_MANUAL_NOTIFICATION);
        } else {
            List<Alert.ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();
            for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
                // An integration of any type other than HTTP or EMAIL is skipped and adds no entry
                // to the results.
                switch (externalIntegration.getIntegrationType()) {
                    case HTTP:
                        // A fresh AlertDto is built for each integration. processHttpsIntegration
                        // may replace the DTO's attachment list and set its notification message,
                        // so a shared DTO would carry those changes into later integrations.
                        externalIntegrationResults.add(processHttpsIntegration(externalIntegration, AlertDto.fromAlert(alert), rule, alert.getDeserializedAdditionalData().getAgentId()));
                        break;
                    case EMAIL:
                        externalIntegrationResults.add(processEmailIntegration(externalIntegration, AlertDto.fromAlert(alert), rule, alert.getDeserializedAdditionalData().getAgentId()));
                        break;
                    default:
                        break;
                }
            }

            // The new list replaces any earlier results. It is serialized before the update so
            // that the stored additional data includes it.
            alert.getDeserializedAdditionalData().setExternalIntegrationResults(externalIntegrationResults);
            alert.serializeAdditionalData();
            // Set to sent whatever the individual results are; a failed POST or email shows only
            // as an ERROR entry in the list.
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_SENT);
        }

        alertDao.update(alert, batchMode);
    }

    /**
     * Filters the given rule down to integrations of one type and runs them against the rule's
     * test XML with the consumer's agent id. No alert is read or updated. The passed Rule is
     * changed in place: its integration list is replaced by the filtered one, and the assertion
     * requires at least one to remain.
     */
    public List<Alert.ExternalIntegrationResult> testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType)
        throws Exception {
        log.debug("#testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType): {}, {}, {}", rule, consumer, integrationType);
        rule.setExternalIntegrations(ListUtils.select(rule.getExternalIntegrations(), externalIntegration -> externalIntegration.getIntegrationType().equals(integrationType)));
        Assert.notEmpty(rule.getExternalIntegrations(), String.format("Rule must have at least one %s integration", integrationType.getName()));

        List<Alert.ExternalIntegrationResult> results = new ArrayList<>();
        // Payloads in the test XML are base64 text. Each non-blank one is decoded into
        // originalPayload, the raw bytes that the multipart and email senders read; blank payloads
        // are left undecoded.
        AlertDto alertDto = AlertDto.fromXmlDoc(rule.getTestXml());
        for (AlertDto.Attachment alertDtoAttachment : alertDto.getAttachments()) {
            if (StringUtils.isNotBlank(alertDtoAttachment.getPayload())) {
                alertDtoAttachment.setOriginalPayload(Base64.getDecoder().decode(alertDtoAttachment.getPayload()));
            }
        }
        for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
            // Switches on the requested type, which every remaining integration already has.
            // Unlike the alert path, all integrations here share one DTO.
            switch (integrationType) {
                case HTTP:
                    results.add(processHttpsIntegration(externalIntegration, alertDto, rule, consumer.getAgentId()));
                    break;
                case EMAIL:
                    results.add(processEmailIntegration(externalIntegration, alertDto, rule, consumer.getAgentId()));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected integration type: " + integrationType);
            }
        }

        return results;
    }

    /**
     * The XML is used twice: RuleEvaluator evaluates the rule's subject and message against it,
     * and its UTF-8 bytes become the alert-metadata.xml attachment.
     */
    private Alert.ExternalIntegrationResult processEmailIntegration(ExternalIntegration externalIntegration, AlertDto alertDto, Rule rule, String agentId) throws JsonProcessingException {
        String alertXml = alertDto.toXmlDoc(false);
        List<AlertDto.Attachment> attachmentsToSend = filterAttachmentsToSend(alertDto, rule);
        RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, alertXml, this.serverUrl, agentId);
        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        try {
            // The recipient comes from this integration's settings and replaces the emailTo on the
            // properties fetched above.
            mailProperties.setEmailTo(externalIntegration.getDeserializedAdditionalData().getEmail());
            return sendEmail(
                externalIntegration,
                mailProperties,
                conversionResult.getSubject(),
                conversionResult.getMessage(),
                alertXml.getBytes(StandardCharsets.UTF_8),
                rule,
                attachmentsToSend
            );
        } catch (Exception ex) {
            // sendEmail already turns its own failures into an ERROR result, so this catch mainly
            // covers failures in the steps before that call. It builds the same kind of result by
            // hand.
            log.error("It's not possible to process Email Integration: ", ex);
            Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
            externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
            externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
            externalIntegrationResult.setEmail(externalIntegration.getDeserializedAdditionalData().getEmail());
            externalIntegrationResult.setCreationDate(new Date());
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ex.getMessage());
            return externalIntegrationResult;
        }
    }

    /**
     * The rule's webhook attachment type decides the body. For BASE64_STRING the DTO's attachments
     * are narrowed to the ones to send, and both the XML and the JSON are built with the flag
     * true. Otherwise the flag is false and the attachments travel as separate multipart parts.
     * The evaluated message is set on the DTO before the JSON is built, so the posted JSON carries
     * it.
     */
    private Alert.ExternalIntegrationResult processHttpsIntegration(ExternalIntegration externalIntegration, AlertDto alertDto, Rule rule, String agentId) throws JsonProcessingException {
        Rule.WebHookAttachmentType webHookAttachmentType = rule.getDeserializedAdditionalData().getWebHookAttachmentType();

        List<AlertDto.Attachment> attachmentsToSend = filterAttachmentsToSend(alertDto, rule);

        String alertXml;
        if (Rule.WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType)) {
            // Changes the caller's DTO, not a copy.
            alertDto.setAttachments(attachmentsToSend);
            alertXml = alertDto.toXmlDoc(true);
        } else {
            alertXml = alertDto.toXmlDoc(false);
        }

        RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, alertXml, this.serverUrl, agentId);
        alertDto.setNotificationMessage(conversionResult.getMessage());

        String jsonDoc = alertDto.toJsonDoc(Rule.WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType), true);
        return sendPostRequestToExternalSystem(externalIntegration, jsonDoc, webHookAttachmentType, attachmentsToSend);
    }

    /**
     * With sendAllAttachments set, the DTO's own list is returned. Otherwise only attachments
     * whose name is in the rule's attachmentNames are kept, matched exactly, in an unmodifiable
     * list. Example: names ["payload"] with attachments "payload" and "log" keeps only "payload".
     */
    private List<AlertDto.Attachment> filterAttachmentsToSend(AlertDto alertDto, Rule rule) {
        if (rule.getDeserializedAdditionalData().isSendAllAttachments()) {
            return alertDto.getAttachments();
        } else {
            return alertDto.getAttachments().stream()
                .filter(attachment -> rule.getDeserializedAdditionalData().getAttachmentNames().contains(attachment.getName()))
                .toList();
        }
    }

    /**
     * The result is filled with the integration id, type, URL and time before anything can fail,
     * so it is complete even on error. Any exception inside the try, such as a bad URI, failed
     * decryption or an I/O error, becomes an ERROR result carrying its message.
     */
    private Alert.ExternalIntegrationResult sendPostRequestToExternalSystem(
        ExternalIntegration externalIntegration,
        String jsonDoc,
        Rule.WebHookAttachmentType webHookAttachmentType,
        List<AlertDto.Attachment> alertAttachments
    ) {
        String urlString = externalIntegration.getDeserializedAdditionalData().getUrl();
        Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationResult.setUrl(urlString);
        externalIntegrationResult.setCreationDate(new Date());
        try {
            URI url = new URI(urlString);
            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(url);
            // A null attachment type makes this switch throw NullPointerException, which the catch
            // below turns into an ERROR result.
            switch (webHookAttachmentType) {
                case MULTIPART_FORM_DATA:
                    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                    entityBuilder.setMode(HttpMultipartMode.LEGACY);
                    // Each attachment becomes a binary part named after the attachment, with its
                    // file name; the JSON metadata follows as the part "alert-metadata".
                    for (AlertDto.Attachment alertAttachment : alertAttachments) {
                        entityBuilder.addBinaryBody(
                            alertAttachment.getName(),
                            alertAttachment.getOriginalPayload(),
                            ContentType.DEFAULT_BINARY,
                            alertAttachment.getFileNameWithExtension()
                        );
                    }
                    entityBuilder.addTextBody("alert-metadata", jsonDoc, ContentType.APPLICATION_JSON);
                    request.setEntity(entityBuilder.build());
                    break;
                case BASE64_STRING:
                    // The attachments are already embedded in the JSON here, so the body is plain
                    // JSON.
                    request.setEntity(new StringEntity(jsonDoc, ContentType.APPLICATION_JSON));
                    request.setHeader("Content-type", "application/json");
                    request.setHeader("Accept", "application/json");
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected WebHookAttachmentType " + webHookAttachmentType);
            }
            // The header is "Basic " plus base64 of username:password after decrypting the stored
            // password. Example: user "u" and password "p" give "u:p", which encodes to "Basic
            // dTpw".
            if (externalIntegration.getDeserializedAdditionalData().isBasicAuth()) {
                Header authHeader = new BasicHeader(
                    "Authorization",
                    String.format(
                        "Basic %s",
                        Base64.getEncoder().encodeToString(
                            String.format(
                                "%s:%s",
                                externalIntegration.getDeserializedAdditionalData().getUsername(),
                                GarravanCipher.create().decrypt(externalIntegration.getDeserializedAdditionalData().getPassword())
                            ).getBytes(StandardCharsets.UTF_8)
                        )
                    )
                );
                request.setHeader(authHeader);
            }
            log.debug("trying to send POST request to {}. Body: {}", urlString, request.getEntity());
            // The status code is recorded either way. A 2xx code gives SUCCESS; any other code
            // gives ERROR with a message such as "Status code: 404. Not Found". The handler
            // returns nothing and writes only to the result captured above.
            client.execute(request, response -> {
                int statusCode = response.getCode();
                externalIntegrationResult.setStatusCode(statusCode);
                if (statusCode >= 200 && statusCode <= 299) {
                    log.debug("POST request to {} was sent. Status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.SUCCESS);
                } else {
                    log.debug("POST request to {} failed with status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
                    externalIntegrationResult.setErrorMessage(String.format("Status code: %d. %s", statusCode, response.getReasonPhrase()));
                }
                return null;
            });
        } catch (Exception ex) {
            log.error(String.format("POST request to %s failed with error", urlString), ex);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
        return externalIntegrationResult;
    }

    /**
     * Same pattern as the HTTP sender: the result is pre-filled, then marked SUCCESS after
     * sendEmail returns, or ERROR with the exception message if building or sending throws.
     */
    private Alert.ExternalIntegrationResult sendEmail(
        ExternalIntegration externalIntegration,
        MailProperties mailProperties,
        String subject,
        String emailBody,
        byte[] alertMetadataXml,
        Rule rule,
        List<AlertDto.Attachment> alertAttachments
    ) {
        String toEmail = externalIntegration.getDeserializedAdditionalData().getEmail();
        Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationResult.setEmail(toEmail);
        externalIntegrationResult.setCreationDate(new Date());
        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(toEmail, mailProperties, subject, emailBody, alertMetadataXml, rule, alertAttachments);
            emailSender.sendEmail(mailSendRequest);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.SUCCESS);
            log.debug(String.format("Email to %s was sent", toEmail));
        } catch (Exception e) {
            log.error(String.format("Can't send email to %s", toEmail), e);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(e));
        }
        return externalIntegrationResult;
    }

    /**
     * Builds the full mail request. The body and recipient are set before the SMTP URL creator is
     * chosen, because that choice reads the recipient and content type from the request.
     */
    private MailSendRequest prepareMailSendRequest(String toEmail,
                                                   MailProperties mailProperties,
                                                   String subject,
                                                   String emailBody,
                                                   byte[] alertMetadataXml,
                                                   Rule rule,
                                                   List<AlertDto.Attachment> alertAttachments) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(emailBody);
        mailSendRequest.setEmailTo(toEmail);
        mailSendRequest.setCheckEmailTo(true);
        // Falls back to a default MIME type when the rule has no content type.
        mailSendRequest.setTypeOfContent(Rule.ContentType.getMimeTypeWithDefaultIfNull(rule.getDeserializedAdditionalData().getContentType()));
        mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(mailSendRequest.getEmailTo(), mailSendRequest.getTypeOfContent()));
        List<Attachment> attachments = alertAttachments.stream().map(alertAttachment -> {
            Attachment mailAttachment = new Attachment();
            // The match is exact and case-sensitive, so the extension "XML" gets
            // application/octet-stream.
            String type = alertAttachment.getExtension().equals("xml") ? "application/xml" : "application/octet-stream";
            mailAttachment.setType(type);
            mailAttachment.setFileNameWithExtension(alertAttachment.getFileNameWithExtension());
            mailAttachment.setOriginalPayload(alertAttachment.getOriginalPayload());
            return mailAttachment;
        }).collect(Collectors.toList());
        mailSendRequest.setAttachments(attachments);
        // The metadata XML is appended after the alert attachments, so it comes last. It is
        // skipped when null or empty.
        if (alertMetadataXml != null && alertMetadataXml.length > 0) {
            Attachment attachment = new Attachment();
            attachment.setFileNameWithExtension("alert-metadata.xml");
            attachment.setOriginalPayload(alertMetadataXml);
            attachment.setType("application/xml");
            attachments.add(attachment);
        }
        Map<String, String> headers = new HashMap<>();
        // Criticality 3 and above adds X-Priority 1; a value of 2 or less adds nothing.
        if (rule.getCriticality() > 2) {
            headers.put("X-Priority", "1");
        }
        // The subject is passed as a header, and a blank one becomes an empty string.
        headers.put("subject", StringUtils.isBlank(subject) ? "" : subject);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }
}
