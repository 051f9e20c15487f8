/*
 * Request to synchronize objects related to one ticket id. Its boolean switches cover forced link
 * rebuilding, metadata checks of existing objects, forced processing for objects that were not
 * updated, skipping ProTransport or data-type synchronization, and which SAP repository, dependent
 * or Integration Directory objects to include. Every switch defaults to false.
 */
package com.garravan.irt.changetracking.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SyncObjectsRelatedToTicketRequest {

    private String ticketId;
    private boolean rebuildLinksForcefully;
    private boolean checkMetadataOfAllExistentObjects;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;
    private boolean skipSynchronizationOfProTransport;
    private boolean skipSynchronizationOfDataTypes;
    private boolean synchronizeUsedSapRepositoryObjects;
    private boolean synchronizeAllDependentSapObjectsRecursively;
    private boolean synchronizeTrackedObjectsForcibly;
    private boolean synchronizeOnlyIntegrationDirectoryObjects;

}
