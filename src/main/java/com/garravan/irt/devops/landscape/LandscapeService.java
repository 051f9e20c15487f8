/*
 * Changes one landscape at a time through LandscapeDao. Archiving loads the landscape within the
 * given organization, stamps it and writes it back with the same batch mode.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Changes single landscapes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeService {

    private final LandscapeDao landscapeDao;

    /**
     * Marks the landscape archived as of now. Archiving an archived landscape keeps its first
     * archiving date.
     */
    public void archiveLandscape(String id, String currentUserEmail, String currentUserName, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", id));
        }
        // Early return makes archiving repeatable without effect: no update and no log line, so
        // the stored archived date stays the first one.
        if (landscape.isArchived()) {
            return;
        }
        landscape.setArchived(true);
        landscape.setArchivedDate(new Date());
        landscapeDao.update(landscape, batchMode);
        // The user name and email come from the caller only for this log line; they are not stored
        // on the landscape.
        log.info("Landscape {} was archived by {} ({})", landscape.getName(), currentUserName, currentUserEmail);
    }
}
