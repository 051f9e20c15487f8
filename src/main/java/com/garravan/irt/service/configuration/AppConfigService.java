/*
 * Builds the feature settings sent to the client from injected properties, each of which has a
 * default when unset, and adds the running JVM's major release number. Values that depend on the
 * logon mode or on demo logon are filled in only when that mode or switch allows them.
 */
package com.garravan.irt.service.configuration;

import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Which features the application offers (logon modes, AI assistant, demo logon), from settings.
 */
@Service
public class AppConfigService {

    @Value("${irt.logon-mode:LOCAL_USERS}")
    private LogonMode logonMode;
    @Value("${irt.sso.login-start-url:}")
    private String ssoLoginStartUrl;
    @Value("${irt.ai.assistant-enabled:true}")
    private boolean aiAssistantEnabled;
    @Value("${irt.demo-logon.enabled:false}")
    private boolean demoLogonEnabled;
    @Value("${irt.demo-logon.username:}")
    private String demoUsername;
    @Value("${irt.demo-logon.password:}")
    private String demoPassword;
    @Value("${irt.show-change-password-dialog:true}")
    private boolean showChangePasswordDialog;

    public AppConfigDto getFeaturesState() {
        AppConfigDto appConfigDto = new AppConfigDto();
        appConfigDto.setLogonMode(logonMode);
        // Runtime.version().feature() is the major release, so a Java 21 runtime reports "21".
        appConfigDto.setJvmMajorVersion(String.valueOf(Runtime.version().feature()));
        // The SSO start URL is sent only when the logon mode enables SSO; otherwise the field is
        // null.
        appConfigDto.setSsoLoginStartUrl(logonMode.isSsoLogonEnabled() ? ssoLoginStartUrl : null);
        appConfigDto.setAiAssistantEnabled(aiAssistantEnabled);
        appConfigDto.setDemoLogonEnabled(demoLogonEnabled);
        // The dialog flag is true only when the setting and the mode's form logon are both
        // enabled.
        appConfigDto.setShowChangePasswordDialog(showChangePasswordDialog && logonMode.isFormLogonEnabled());
        // Demo credentials are copied only while demo logon is enabled; otherwise both fields keep
        // the DTO's defaults.
        if (demoLogonEnabled) {
            appConfigDto.setDemoUsername(demoUsername);
            appConfigDto.setDemoPassword(demoPassword);
        }
        return appConfigDto;
    }
}
