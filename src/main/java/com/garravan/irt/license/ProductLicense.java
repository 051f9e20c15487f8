/*
 * Serializable data holder for a subaccount licence, with Lombok accessors and a no-args
 * constructor for mapping; toString leaves out the signature. End dates and limits use boxed
 * types, so an absent value stays null and never becomes zero.
 */
package com.garravan.irt.license;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Licence of a subaccount as issued by the licence server: per product area an end date, the
 * limits (agents, systems for monitoring, tickets, kept object versions), the licensed platforms,
 * and the issuer's signature over the content. A null end date or limit means the area or limit is
 * not licensed. The checks themselves are done by LicenseService.
 */
@Getter
@Setter
@ToString(exclude = "signature")
@NoArgsConstructor
public class ProductLicense implements Serializable {

    private String licenseId;
    private String subaccountId;
    /**
     * Kept as a string; nothing here parses or compares it.
     */
    private String licenseModelVersion;
    private Date issueDate;

    private Date testingEndDate;
    private Date piToCpiMigrationEndDate;
    private Date devOpsEndDate;
    private Date replicationEndDate;
    private Date migrationEndDate;
    private Date monitoringEndDate;
    private Date gitIntegrationEndDate;
    private Date b2bEndDate;
    private Date documentationEndDate;

    /**
     * Integer rather than int, so a missing limit stays null and is not read as 0.
     */
    private Integer numberOfAgents;
    private Integer numberOfAgentsWithGitIntegration;
    private Integer numberOfSystemsForMonitoring;
    private Integer numberOfDevOpsTickets;
    private Integer numberOfMigrationTickets;
    /**
     * How many versions of a tracked object are kept; older ones are deleted on synchronization.
     */
    private Integer numberOfStoredObjectVersions;
    /**
     * No default list is set, so this is null when no platforms were given.
     */
    private List<String> platforms;

    private String signature;

}
