/*
 * Groups enums and lists of header and property names used across the PI/PO integration code; the
 * class and its nested class have private constructors, so only their static members are used.
 */
package com.garravan.irt.pro.integration.util;

/**
 * Constants shared by the PI/PO integration code.
 */
public final class IntegrationConstants {

    private IntegrationConstants() {
    }

    /**
     * Kind of PI scenario a scenario update request is applied to: an integrated configuration
     * or a classic (receiver determination based) configuration.
     */
    public enum ScenarioType {
        ICO,
        CLASSIC
    }

    /**
     * Adapter module added to or removed from a scenario's channels.
     */
    public enum ModuleType {
        IRT_MODULE,
        SAP_LOG_MODULE
    }

    /**
     * Message properties and headers that are technical and never copied between recorded and
     * replayed messages. All comparisons are case-insensitive.
     */
    public static final class ProTestingConstants {

        private ProTestingConstants() {
        }

        /**
         * Runtime-generated properties: Camel internals and SAP runtime ids.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTY_PREFIXES = {
            "Camel",
            "SAP_"
        };

        /**
         * Exact names, compared case-insensitively, of runtime message properties that are skipped
         * in addition to those matched by the prefixes above.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTIES = {
            "breadcrumbId",
            "MessageId",
            "JMSMessageID",
            "JMSTimestamp",
            "JMSRedelivered",
            "JMSDestination"
        };

        /**
         * Transport-level HTTP headers that the HTTP stack sets itself.
         */
        public static final String[] DEFAULT_CPI_HTTP_HEADERS = {
            "Authorization",
            "Host",
            "Connection",
            "Content-Length",
            "Transfer-Encoding",
            "Accept-Encoding",
            "User-Agent",
            "Cookie",
            "Set-Cookie",
            "X-Forwarded-For",
            "X-Forwarded-Host",
            "X-Forwarded-Proto",
            "X-Request-Id"
        };
    }
}
