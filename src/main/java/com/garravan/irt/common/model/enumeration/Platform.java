/*
 * Names the kinds of connected system. It also tells which of them are offered for integration
 * object testing, transport landscapes and the support tool.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.List;

/**
 * Kind of connected system.
 */
public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB;

    /**
     * Compares identity, so a null platform cannot reach this method; callers need their own null
     * check.
     */
    public boolean isCpi() {
        return this == CPI;
    }

    /**
     * Platforms whose objects can be recorded and tested as integration objects.
     */
    public static List<Platform> getAvailablePlatformsForCreatingAndTestingIntegrationObjects() {
        // List.of returns an immutable list, so adding to it throws UnsupportedOperationException.
        // API_HUB is left out here and in both lists below.
        return List.of(CPI, PRO, API_MANAGEMENT);
    }

    /**
     * Platforms whose systems can be used in transport landscapes.
     */
    public static List<Platform> getAvailablePlatformsForLandscape() {
        return List.of(CPI, PRO, API_MANAGEMENT);
    }

    /**
     * Platforms whose systems are monitored by the support tool.
     */
    public static List<Platform> getAvailablePlatformsForSupportTool() {
        return List.of(CPI, PRO, API_MANAGEMENT);
    }
}
