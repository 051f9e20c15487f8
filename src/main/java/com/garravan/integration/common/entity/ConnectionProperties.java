/*
 * Plain holder of a remote system's address and credentials, buildable with Lombok's builder;
 * toString leaves out the password.
 */
package com.garravan.integration.common.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Address and basic credentials of a remote system. The port is kept as text, as the SOAP and
 * servlet clients append or parse it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "password")
public class ConnectionProperties implements Serializable {

    /**
     * "http" or "https", in any case.
     */
    private String protocol;
    private String host;
    private String port;
    private String username;
    private String password;

    /**
     * @return protocol://host:port, with the protocol in lower case and no trailing slash
     */
    public String getURL() {
        return String.format("%s://%s:%s", protocol.toLowerCase(), host, port);
    }
}
