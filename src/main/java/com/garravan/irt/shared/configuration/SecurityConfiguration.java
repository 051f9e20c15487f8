package com.garravan.irt.shared.configuration;

import com.garravan.irt.ai.infrastructure.config.McpAuthCaptureFilter;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.shared.auth.AccessTokensRepository;
import com.garravan.irt.shared.auth.ChecksumVerifier;
import com.garravan.irt.shared.auth.GarravanUserDetailsService;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;

import static com.garravan.irt.shared.configuration.SecurityConfigUtils.pathMatchers;

/**
 * Stateless security of the REST API under /api/**: every request is authenticated by the session
 * token that {@link LoginController} hands out (header "Authorization: Bearer &lt;token&gt;"),
 * sessions are kept in the access_token table by {@link AccessTokensRepository}, and @Secured /
 * @PreAuthorize on the controllers decide on the roles.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
public class SecurityConfiguration {

    /**
     * Downloads opened by the browser without the session: the temporary token in the path
     * authorizes them (TemporaryTokenService).
     */
    private static final String[] TEMPORARY_TOKEN_DOWNLOADS = {
        "/api/anonymization-variables/{tokenId}",
        "/api/ctt/agent/{agentId}/operation-mapping-usage/report/{tokenId}",
        "/api/message/groovy-script/{tokenId}",
        "/api/message/test-data/{tokenId}",
        "/api/scenario-mapping/{tokenId}",
        "/api/test-run-result/groovy-script/{tokenId}"
    };

    /**
     * Only GET requests to these patterns are opened; another method on the same path still needs
     * a token.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, AccessTokensRepository accessTokensRepository,
                                                   McpAuthCaptureFilter mcpAuthCaptureFilter) throws Exception {
        http
            .csrf(AbstractHttpConfigurer::disable)
            .formLogin(AbstractHttpConfigurer::disable)
            .httpBasic(AbstractHttpConfigurer::disable)
            .logout(AbstractHttpConfigurer::disable)
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
            .addFilterBefore(new AccessTokenAuthenticationFilter(accessTokensRepository), AnonymousAuthenticationFilter.class)
            // binds each MCP session (/api/mcp) to the client that opened it
            .addFilterAfter(mcpAuthCaptureFilter, AnonymousAuthenticationFilter.class)
            .authorizeHttpRequests(requests -> requests
                // the request itself was authorized; its async and error dispatches carry no token
                .dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR).permitAll()
                .requestMatchers(pathMatchers(HttpMethod.POST, LoginController.LOGIN_PATH)).permitAll()
                .requestMatchers(pathMatchers(HttpMethod.GET, TEMPORARY_TOKEN_DOWNLOADS)).permitAll()
                .requestMatchers(pathMatchers("/api/**")).authenticated()
                .anyRequest().permitAll());
        return http.build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt hashes carry their own salt, so matches works with only the stored hash.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public GarravanUserDetailsService garravanUserDetailsService(UserSearchService userSearchService) {
        return new GarravanUserDetailsService(userSearchService);
    }

    /**
     * Checks e-mail and password of local users; inactive users are refused (DisabledException).
     */
    @Bean
    public AuthenticationManager authenticationManager(GarravanUserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        // DaoAuthenticationProvider loads the user by e-mail and compares the password through the
        // encoder; its failures reach LoginController as AuthenticationException.
        DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider(userDetailsService);
        authenticationProvider.setPasswordEncoder(passwordEncoder);
        // A ProviderManager with only this provider: local users are the only kind checked here,
        // while OAuth clients are checked in OauthTokenController.
        return new ProviderManager(authenticationProvider);
    }

    @Bean
    public AccessTokensRepository accessTokensRepository(
        JdbcTemplate jdbcTemplate,
        ChecksumVerifier checksumVerifier,
        SessionTimeoutProperties sessionTimeoutProperties
    ) {
        // A single repository bean, so that tokens stored at log-in are the ones the filter later
        // resolves and log-out revokes.
        return new AccessTokensRepository(jdbcTemplate, checksumVerifier, sessionTimeoutProperties);
    }
}
