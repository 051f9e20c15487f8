/*
 * Sends an HTML email when a transport process finishes, provided the landscape enables it and a
 * process creator id is given. sendEmailNotificationIfNeeds collects direct recipients from the
 * creator and the ticket assignees, then a cc list from the landscape's configured addresses. Each
 * address is resolved to an active user through UserSearchService, and duplicates are dropped. The
 * subject and body are filled from format templates with the process title, the technical
 * transport id, any stored error message and a link built from report.url. Sending is left to the
 * inherited sendEmail.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class TransportExecutionEmailNotificationService extends AbstractEmailNotificationService {

    /**
     * Placeholders: process title, technical transport id, then " with failures" or an empty
     * string.
     */
    private static final String EMAIL_SUBJECT = "%s of %s was completed%s";
    /**
     * Placeholders: process title, failure suffix, technical transport id, optional error block,
     * transport link, signature.
     */
    private static final String EMAIL_TEMPLATE = "%s was completed%s for transport %s.<br>%sDetails: %s<br><br>%s";

    private final UserSearchService userSearchService;
    private final String contextUrl;

    public TransportExecutionEmailNotificationService(
        UserSearchService userSearchService,
        EmailSenderFactory emailSenderFactory,
        MailPropertiesService mailPropertiesService,
        @Value("${report.url}") String contextUrl
    ) {
        super(emailSenderFactory, mailPropertiesService);
        this.userSearchService = userSearchService;
        this.contextUrl = contextUrl;
    }

    void sendEmailNotificationIfNeeds(Transport transport,
                                      TransportProcessType transportProcessType,
                                      String transportProcessCreatorTechnicalId) {
        log.debug("#sendEmailNotificationIfNeeds: transport={}, transportProcessType={}, transportProcessCreatorTechnicalId={}", transport, transportProcessType, transportProcessCreatorTechnicalId);
        if (!checkIfNotificationShouldBeSent(transport, transportProcessCreatorTechnicalId)) {
            log.trace("Skipped email notification for transport process completion. Transport id: {}", transport.getId());
            return;
        }
        List<String> recipientsList = new ArrayList<>();
        // The creator id goes through the same email-based user lookup as the ticket emails, and
        // is dropped when no user matches.
        addEmailToRecipientsList(recipientsList, transportProcessCreatorTechnicalId);
        transport.getTickets()
            .stream()
            .filter(ticket -> StringUtils.isNotBlank(ticket.getAssigneeEmail()))
            .forEach(ticket -> addEmailToRecipientsList(recipientsList, ticket.getAssigneeEmail()));
        List<String> ccList = new ArrayList<>();
        // Snapshot of the direct recipients, so that a configured cc address resolving to one of
        // them is skipped.
        Set<String> emailsToExcludeFromCc = new HashSet<>(recipientsList);
        transport.getLandscape()
            .getDeserializedAdditionalData()
            .getEmailNotificationConfig()
            .getAdditionalEmailsToInformAboutExecution()
            .forEach(emailForCcList -> addEmailToRecipientsList(ccList, emailForCcList, emailsToExcludeFromCc));
        if (recipientsList.isEmpty() && ccList.isEmpty()) {
            log.debug("Skipped email notification for transport process completion " +
                "due to the empty recipients and cc list. Transport id: {}", transport.getId());
            return;
        } else if (recipientsList.isEmpty()) {
            recipientsList.addAll(ccList);
            ccList.clear();
        }

        sendEmail(
            buildEmailSubject(transport, transportProcessType),
            recipientsList, ccList,
            buildEmailBody(transport, transportProcessType)
        );
    }

    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail) {
        addEmailToRecipientsList(recipientsList, targetUserEmail, null);
    }

    /**
     * Unknown emails are ignored. Otherwise the user's notification address is used, falling back
     * to the account email when it is blank. Example: account email A with notification address N
     * adds N.
     */
    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail, Set<String> emailsToExclude) {
        User targetUser = userSearchService.getUserWithRolesByEmail(targetUserEmail);
        if (targetUser == null) {
            return;
        }
        String finalUserEmail = StringUtils.isNotBlank(targetUser.getEmailForNotification())
            ? targetUser.getEmailForNotification()
            : targetUser.getEmail();

        // The "superUser" check looks at the account email, not the chosen address. A null or
        // empty exclusion set, as passed by the two-argument overload, excludes nothing.
        if (targetUser.isActive()
            && !targetUser.getEmail().equals("superUser")
            && !recipientsList.contains(finalUserEmail)
            && (CollectionUtils.isEmpty(emailsToExclude) || !emailsToExclude.contains(finalUserEmail))) {
            recipientsList.add(finalUserEmail);
        }
    }

    /**
     * Example: IMPORT with a stored error message gives "Import process of <id> was completed with
     * failures".
     */
    private String buildEmailSubject(Transport transport, TransportProcessType transportProcessType) {
        return String.format(
            EMAIL_SUBJECT,
            buildProcessTitleFromTransportProcessType(transportProcessType),
            transport.getTechnicalTransportId(),
            StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage()) ? " with failures" : ""
        );
    }

    private String buildEmailBody(Transport transport, TransportProcessType transportProcessType) {
        // A non-blank stored error message marks the process as failed in both the subject and the
        // body.
        boolean transportProcessHasErrors = StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage());
        // Newlines in the error message become <br>, so multi-line errors keep their breaks in
        // HTML.
        return String.format(
            EMAIL_TEMPLATE,
            buildProcessTitleFromTransportProcessType(transportProcessType),
            transportProcessHasErrors ? " with failures" : "",
            transport.getTechnicalTransportId(),
            transportProcessHasErrors ? String.format(
                "Errors: <br>%s<br>",
                transport.getDeserializedAdditionalData().getTransportProcessErrorMessage().replaceAll("\\n", "<br>")
            ) : "",
            buildTransportLink(transport),
            "Regards,<br>Garravan"
        );
    }

    /**
     * A blank creator id suppresses the mail even when cc addresses are configured.
     */
    private boolean checkIfNotificationShouldBeSent(Transport transport, String transportProcessCreatorTechnicalId) {
        if (!transport.getLandscape()
            .getDeserializedAdditionalData()
            .getEmailNotificationConfig()
            .isEnableForTransportProcessCompletion()) {
            // Email notification is disabled for the landscape.
            return false;
        }
        if (StringUtils.isBlank(transportProcessCreatorTechnicalId)) {
            return false;
        }
        return true;
    }

    /**
     * Any type not listed throws IllegalArgumentException while the subject is built, so no mail
     * is sent.
     */
    private String buildProcessTitleFromTransportProcessType(TransportProcessType transportProcessType) {
        switch (transportProcessType) {
            case IMPORT:
            case BATCH_IMPORT:
                return "Import process";
            case ROLLBACK:
            case BATCH_ROLLBACK:
                return "Rollback process";
            case TRANSPORT_PROCESS_COMPLETION:
                return "Complete import process";
            case PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT:
                return "Check import process";
            case PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
            case PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory import process without changelist activation";
            case PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory changelist activation process";
            default:
                throw new IllegalArgumentException("Unexpected transport process type: " + transportProcessType);
        }
    }

    /**
     * The technical transport id is both the route segment appended to contextUrl after
     * "#/devops/transport/" and the visible link text.
     */
    private String buildTransportLink(Transport transport) {
        return String.format(
            "<a href='%s#/devops/transport/%s'>%s</a>",
            contextUrl,
            transport.getTechnicalTransportId(),
            transport.getTechnicalTransportId()
        );
    }

}
