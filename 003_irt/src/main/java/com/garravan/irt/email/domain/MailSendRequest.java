/*
 * Carries the inputs for sending one email: mail properties, body, recipient, cc, content type,
 * attachments and headers. It also holds a function from MailProperties to a String,
 * smtpUrlCreator, and the checkEmailTo flag.
 */
package com.garravan.irt.email.domain;

import com.garravan.irt.service.mail.MailProperties;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class MailSendRequest {

    private MailProperties mailProperties;

    private String emailBody;

    private String emailTo;

    private String cc;

    private String typeOfContent;

    private List<Attachment> attachments;

    private Map<String, String> headers;

    private Function<MailProperties, String> smtpUrlCreator;

    private boolean checkEmailTo;

}
