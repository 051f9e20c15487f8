/*
 * Maps each role constant to the role name stored for users, and resolves a stored name back to
 * its constant by an exact, case-sensitive match.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.Optional;

/**
 * Roles of IRT users; the name is the role as stored for users and used in authorities
 * ("ROLE_" + name).
 */
public enum UserRole {
    IRT_SUPER_USER("IRTSuperUser"),
    IRT_ADMIN("IRTAdmin"),
    IRT_USER_MANAGER("IRTUserManager"),
    IRT_MANAGER("IRTManager"),
    IRT_OPERATOR("IRTOperator"),
    IRT_CONFIGURATOR("IRTConfigurator"),
    IRT_DEV_OPS_MANAGER("IRTDevOpsManager"),
    IRT_DEV_OPS_OPERATOR("IRTDevOpsOperator"),
    IRT_DEV_OPS_CONFIGURATOR("IRTDevOpsConfigurator"),
    IRT_SUPPORT_TOOL_MANAGER("IRTSupportToolManager"),
    IRT_SUPPORT_TOOL_OPERATOR("IRTSupportToolOperator"),
    IRT_APPLICATION_MANAGER("IRTApplicationManager"),
    IRT_AGENT_MANAGER("IRTAgentManager"),
    IRT_LANDSCAPE_MANAGER("IRTLandscapeManager"),
    IRT_SENSITIVE_PAYLOAD_VIEWER("IRTSensitivePayloadViewer"),
    IRT_OAUTH_CLIENTS_MANAGER("IRTOAuthClientsManager"),
    IRT_MCP_READER("IRTMcpReader");

    /**
     * Shadows Enum.name(): getName returns this stored string while name() still returns the
     * constant, so IRT_ADMIN.getName() is "IRTAdmin" but IRT_ADMIN.name() is "IRT_ADMIN".
     */
    private final String name;

    UserRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for an unknown role name
     */
    public static UserRole valueOfName(String name) {
        // Throws on an empty lookup, so valueOfName("IRTAdmin") gives IRT_ADMIN while
        // valueOfName("IRT_ADMIN") throws, because the constant name is not what is compared.
        return getRoleFromNameIfPossible(name)
            .orElseThrow(() -> new IllegalArgumentException("Unknown user role: " + name));
    }

    /**
     * @return the role with exactly this name, or empty for an unknown or null name
     */
    public static Optional<UserRole> getRoleFromNameIfPossible(String name) {
        // Scans all constants in declaration order; a null argument matches nothing, since every
        // stored name is a non-null literal.
        return Arrays.stream(values())
            .filter(role -> role.name.equals(name))
            .findFirst();
    }
}
