/*
 * Contract for sending a single mail request; an implementation may throw any checked exception,
 * which callers must handle or pass on.
 */
package com.garravan.irt.email;

import com.garravan.irt.email.domain.MailSendRequest;

/**
 * Sends one e-mail as described by the request (recipients, body, headers, attachments, mail
 * settings). EmailSenderFactory chooses the implementation.
 */
public interface EmailSender {

    void sendEmail(MailSendRequest mailSendRequest) throws Exception;

}
