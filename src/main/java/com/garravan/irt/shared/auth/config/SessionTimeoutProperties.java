/*
 * Spring binds settings under irt.session-timeout into the nested AccessToken object, so
 * irt.session-timeout.access-token.max-inactivity-period=900, for example, sets a 15-minute idle
 * limit.
 */
package com.garravan.irt.shared.auth.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Session timeouts in seconds (settings irt.session-timeout.access-token.*): the maximum
 * lifetime of a session from its creation and the maximum time between two requests.
 */
@Getter
@Setter
@ToString
@Component
@ConfigurationProperties(prefix = "irt.session-timeout")
public class SessionTimeoutProperties {

    /**
     * Created up front so that both defaults apply even when no access-token setting is given.
     */
    private AccessToken accessToken = new AccessToken();

    @Getter
    @Setter
    @ToString
    public static class AccessToken {

        /**
         * Seconds a session is valid after its creation; 12 hours unless set.
         */
        private Integer maxValidityPeriod = 43200;

        /**
         * Seconds a session stays valid without requests; 30 minutes unless set.
         */
        private Integer maxInactivityPeriod = 1800;
    }

}
