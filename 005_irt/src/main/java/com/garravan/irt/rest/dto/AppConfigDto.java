/*
 * Mutable Lombok bean holding logon mode, runtime version, feature flags and demo credentials,
 * serialized by Jackson.
 */
package com.garravan.irt.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.config.LogonMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * toString covers five fields and leaves out the password-dialog flag and both demo credentials.
 */
@Setter
@Getter
@ToString(of = {"logonMode", "jvmMajorVersion", "ssoLoginStartUrl", "aiAssistantEnabled", "demoLogonEnabled"})
public class AppConfigDto {

    private LogonMode logonMode;

    private String jvmMajorVersion;

    private String ssoLoginStartUrl;

    private boolean aiAssistantEnabled;

    private boolean demoLogonEnabled = false;

    private boolean showChangePasswordDialog;

    private String demoUsername;

    private String demoPassword;

    // Excluded from JSON; both derived flags delegate to logonMode, so they throw when it is null.
    @JsonIgnore
    public boolean isSsoLogonEnabled() {
        return this.logonMode.isSsoLogonEnabled();
    }

    @JsonIgnore
    public boolean isFormLogonEnabled() {
        return this.logonMode.isFormLogonEnabled();
    }
}
