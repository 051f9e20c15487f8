/*
 * Plain mutable holder of mail settings, with Lombok accessors and a no-argument constructor.
 */
package com.garravan.irt.rest.dto;

import com.garravan.irt.common.model.enumeration.MailProtocol;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Mail settings as entered on the settings page, used to send a test e-mail before they are
 * saved. The password is left out of toString.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TestEmailDto {

    private String emailFrom;
    private String emailTo;
    private MailProtocol mailProtocol;
    private String smtpHost;
    /**
     * A primitive int, so a port that was never set reads as 0, not null.
     */
    private int smtpPort;
    private String smtpUsername;
    @ToString.Exclude
    private String smtpPassword;
    /**
     * Also primitive, so a value that was never set reads as false.
     */
    private boolean enableStartTLS;

}
