/*
 * Builds per-object permission flags from boolean role checks. Each static factory starts from a
 * default instance, where every flag is false, and sets only the flags that apply to its object
 * type. Flags a factory does not touch stay false, so canReplicate is true only through
 * initForTransport. The result is serializable and has setters, so its flags can also be changed
 * one by one after it is built.
 */
package com.garravan.irt.rest.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What the current user may do with an object, sent to the client next to the object so it can
 * show or hide actions. The factories take the role checks the controllers made.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class UserPermissions implements Serializable {

    private boolean canCreate;
    private boolean canEdit;
    private boolean canDelete;
    private boolean canExecute;
    private boolean canConfigure;
    private boolean canReplicate;

    /**
     * Create, edit, import and transform need admin, operator or manager; delete needs admin or
     * manager.
     */
    public static UserPermissions initForTaggingRule(boolean adminOrOperatorOrManager, boolean adminOrManager) {
        // canConfigure and canReplicate are not set here, so they remain false for tagging rules.
        UserPermissions permissions = new UserPermissions();
        permissions.canCreate = adminOrOperatorOrManager;
        permissions.canEdit = adminOrOperatorOrManager;
        permissions.canExecute = adminOrOperatorOrManager;
        // Example: with (true, false) the user can create, edit and execute, but canDelete stays
        // false.
        permissions.canDelete = adminOrManager;
        return permissions;
    }

    /**
     * Everyone who passes the check gets the same flags, and replication is never offered.
     */
    public static UserPermissions initForPartnerDirectory(boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator) {
        return allOrNothing(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
    }

    public static UserPermissions initForSecurityContentObject(boolean canManage) {
        return allOrNothing(canManage);
    }

    /**
     * Admins, operators and managers may change the composite landscape; a landscape manager may
     * do so as well.
     */
    public static UserPermissions initForCompositeLandscape(boolean adminOrOperatorOrManager, boolean landscapeManager) {
        UserPermissions permissions = new UserPermissions();
        // Either flag is enough. Example: (false, true) makes create, edit, delete and configure
        // all true, while canExecute and canReplicate are never set.
        boolean canManage = adminOrOperatorOrManager || landscapeManager;
        permissions.canCreate = canManage;
        permissions.canEdit = canManage;
        permissions.canDelete = canManage;
        permissions.canConfigure = canManage;
        return permissions;
    }

    /**
     * Working with a release also needs access to its landscapes (userCanWorkWithRelease).
     */
    public static UserPermissions initForRelease(boolean adminOrDevopsOperatorOrDevopsManager,
                                                 boolean adminOrDevopsConfigurator,
                                                 boolean userCanWorkWithRelease) {
        UserPermissions permissions = new UserPermissions();
        // Creating does not depend on userCanWorkWithRelease, but every other flag does. Example:
        // (true, true, false) gives canCreate true and everything else false.
        permissions.canCreate = adminOrDevopsOperatorOrDevopsManager;
        permissions.canEdit = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithRelease;
        permissions.canDelete = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithRelease;
        permissions.canExecute = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithRelease;
        // Configure uses the configurator check instead of the operator check, so (false, true,
        // true) allows configure only.
        permissions.canConfigure = adminOrDevopsConfigurator && userCanWorkWithRelease;
        return permissions;
    }

    /**
     * Working with a transport also needs access to its landscape (userCanWorkWithTransport);
     * replication is offered only when the landscape enables it.
     */
    public static UserPermissions initForTransport(boolean adminOrDevopsOperatorOrDevopsManager,
                                                   boolean adminOrDevopsConfigurator,
                                                   boolean userCanWorkWithTransport,
                                                   boolean replicationEnabled) {
        UserPermissions permissions = new UserPermissions();
        // Shared gate for edit, delete, execute and replicate. Example: (true, false, true, true)
        // yields canCreate only, and canReplicate stays false because canOperate is false.
        boolean canOperate = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithTransport;
        permissions.canCreate = adminOrDevopsOperatorOrDevopsManager;
        permissions.canEdit = canOperate;
        permissions.canDelete = canOperate;
        permissions.canExecute = canOperate;
        permissions.canConfigure = adminOrDevopsConfigurator && userCanWorkWithTransport;
        permissions.canReplicate = canOperate && replicationEnabled;
        return permissions;
    }

    /**
     * Sets the five action flags to one value; canReplicate is left false.
     */
    private static UserPermissions allOrNothing(boolean granted) {
        UserPermissions permissions = new UserPermissions();
        permissions.canCreate = granted;
        permissions.canEdit = granted;
        permissions.canDelete = granted;
        permissions.canExecute = granted;
        permissions.canConfigure = granted;
        return permissions;
    }

}
