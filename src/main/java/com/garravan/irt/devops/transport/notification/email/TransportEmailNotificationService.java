/*
 * Wraps the approval and execution notification services. A RuntimeException from either is logged
 * with the transport's technical id instead of reaching the caller or the event publisher.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Public entry of the transport e-mail notifications: approval mails on status and reviewer
 * changes, execution mails when a transport process has completed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportEmailNotificationService {

    private final TransportApprovalEmailNotificationService transportApprovalEmailNotificationService;
    private final TransportExecutionEmailNotificationService transportExecutionEmailNotificationService;

    /**
     * The approval service decides whether a mail is actually sent; this method only guards the
     * call.
     */
    public void sendTransportStatusChangeNotificationIfNeeds(Transport transport) {
        try {
            transportApprovalEmailNotificationService.sendEmailNotificationIfNeeds(transport);
        } catch (RuntimeException ex) {
            log.error("Couldn't send approval notification for transport " + transport.getTechnicalTransportId(), ex);
        }
    }

    /**
     * Same guard as for status changes, applied when the assigned reviewer changes.
     */
    public void sendAssignedReviewerChangeNotification(Transport transport) {
        try {
            transportApprovalEmailNotificationService.sendEmailNotificationOnAssignedReviewerChange(transport);
        } catch (RuntimeException ex) {
            log.error("Couldn't send reviewer notification for transport " + transport.getTechnicalTransportId(), ex);
        }
    }

    /**
     * Spring invokes this for every published TransportProcessCompletedEvent. The catch below
     * keeps a mail failure from propagating back to the code that published the event.
     */
    @EventListener
    public void onTransportProcessCompleted(TransportProcessCompletedEvent event) {
        try {
            transportExecutionEmailNotificationService.sendEmailNotificationIfNeeds(
                event.getTransport(),
                event.getTransportProcessType(),
                event.getCreatorUserTechnicalId()
            );
        } catch (RuntimeException ex) {
            log.error("Couldn't send execution notification for transport " + event.getTransport().getTechnicalTransportId(), ex);
        }
    }
}
