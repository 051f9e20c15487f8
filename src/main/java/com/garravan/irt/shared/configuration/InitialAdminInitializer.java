/*
 * Seeds an empty database at start-up with one organization and one active local user holding the
 * IRT admin role, so that somebody can log in at all. run counts the rows of irt_user and stops
 * when any exist or when the configured e-mail or password is blank. Otherwise
 * createOrganizationAndAdmin runs inside one transaction and writes in a fixed order: the
 * organization first, then the user carrying its id, then the user-role link carrying the user id.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Users are only created by logged-in users (UserController), so on an empty database this creates
 * the first organization and its local administrator from the settings irt.initial-admin.*.
 * Nothing happens once any user exists. Runs before the other start-up runners.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class InitialAdminInitializer implements ApplicationRunner {

    private static final String USER_COUNT_STATEMENT = "select count(*) from irt_user";

    private static final String ORGANIZATION_INSERT_STATEMENT = "insert into organization (id, name, active) values (?, ?, ?)";

    private static final String USER_ROLE_ID_STATEMENT = "select id from user_role where name = ?";

    private final JdbcTemplate jdbcTemplate;
    private final UserDao userDao;
    private final PasswordEncoder passwordEncoder;
    private final TransactionTemplate transactionTemplate;
    private final String email;
    private final String password;
    private final String name;
    private final String organizationName;

    /**
     * E-mail and password default to empty, which disables the seeding; name and organization name
     * fall back to fixed defaults.
     */
    public InitialAdminInitializer(
        JdbcTemplate jdbcTemplate,
        UserDao userDao,
        PasswordEncoder passwordEncoder,
        PlatformTransactionManager platformTransactionManager,
        @Value("${irt.initial-admin.email:}") String email,
        @Value("${irt.initial-admin.password:}") String password,
        @Value("${irt.initial-admin.name:Administrator}") String name,
        @Value("${irt.initial-admin.organization-name:Default organization}") String organizationName
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.userDao = userDao;
        this.passwordEncoder = passwordEncoder;
        // The organization insert, user insert and role link commit or roll back together. If the
        // role lookup fails, no half-created admin stays behind, irt_user is still empty, and the
        // next start tries again.
        this.transactionTemplate = new TransactionTemplate(platformTransactionManager);
        this.email = email;
        this.password = password;
        this.name = name;
        this.organizationName = organizationName;
    }

    @Override
    public void run(ApplicationArguments args) {
        Integer userCount = jdbcTemplate.queryForObject(USER_COUNT_STATEMENT, Integer.class);
        // A count query returns a number, so null is only defensive and is treated like an empty
        // table.
        if (userCount != null && userCount > 0) {
            return;
        }
        // Both values are required: for example, with the e-mail set and the password empty, the
        // method only logs the warning and creates nothing.
        if (StringUtils.isAnyBlank(email, password)) {
            log.warn("No user exists and irt.initial-admin.email / irt.initial-admin.password are not set: nobody can log in");
            return;
        }
        transactionTemplate.executeWithoutResult(status -> createOrganizationAndAdmin());
    }

    private void createOrganizationAndAdmin() {
        String organizationId = UUID.randomUUID().toString();
        jdbcTemplate.update(ORGANIZATION_INSERT_STATEMENT, organizationId, organizationName, true);

        // IRTAdmin is named in every @Secured list, so it opens every endpoint.
        String adminRoleName = UserRole.IRT_ADMIN.getName();
        User user = new User();
        user.setId(UUID.randomUUID().toString());
        user.setOrganizationId(organizationId);
        user.setName(name);
        user.setEmail(email);
        // Hashed with the same PasswordEncoder bean that the login's DaoAuthenticationProvider
        // uses, so the configured plain password verifies at login.
        user.setPassword(passwordEncoder.encode(password));
        user.setActive(true);
        // The configured password stays usable as it is, with no forced change at first login.
        user.setPasswordChangeRequired(false);
        userDao.insert(user);

        // queryForObject throws when no user_role row has this name, which rolls back the whole
        // transaction.
        String adminRoleId = jdbcTemplate.queryForObject(USER_ROLE_ID_STATEMENT, String.class, adminRoleName);
        userDao.addLinkToUserRole(user.getId(), adminRoleId);

        log.info("Created organization '{}' ({}) and its administrator {}", organizationName, organizationId, email);
    }
}
