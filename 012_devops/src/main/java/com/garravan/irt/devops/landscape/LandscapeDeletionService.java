/*
 * Deletes either one landscape or every landscape of a composite landscape, and refuses if any of
 * them is referenced by a ticket or a release. Each landscape is first checked through ticket and
 * release searches scoped to the organization. It then loses its binary links, its items and
 * finally its own record. The tag ids of its items are collected along the way and deleted
 * together in one call at the end. For a composite, every member landscape is validated before any
 * deletion starts. Both public methods are transactional and pass batch mode true to every DAO
 * call.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class LandscapeDeletionService {

    private final LandscapeDao landscapeDao;
    private final TicketDao ticketDao;
    private final ReleaseDao releaseDao;
    private final TagDao tagDao;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    @Transactional
    public void deleteLandscape(String id, String organizationId) {
        log.debug("#deleteLandscape: id={}, organizationId={}", id, organizationId);
        // Batch mode is fixed to true and passed down to every lookup, search and delete made for
        // this landscape.
        boolean batchMode = true;
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        // The lookup is scoped by organization, so an id belonging to another organization gets
        // the same not-found error as an unknown id.
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", id));
        }

        // A landscape owned by a composite can only be removed through deleteCompositeLandscape;
        // the composite is loaded here only to put its name in the error message.
        if (landscape.getCompositeLandscapeId() != null) {
            CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(landscape.getCompositeLandscapeId(), organizationId, batchMode);
            throw new ApplicationException(String.format("Landscape '%s' is managed by composite landscape '%s' and can't be deleted separately. Please delete the composite landscape fully.", landscape.getName(), compositeLandscape.getName()));
        }

        deleteLandscape(landscape, organizationId, batchMode);
    }

    @Transactional
    public void deleteCompositeLandscape(String compositeLandscapeId, String organizationId) {
        log.debug("#deleteCompositeLandscape: compositeLandscapeId={}, organizationId={}", compositeLandscapeId, organizationId);
        boolean batchMode = true;
        // A batch session is opened before any read. The single-landscape path does not open one.
        landscapeDao.initBatchSession();
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, batchMode);
        // All members are validated in a first pass, so one blocked landscape throws before any
        // member has been deleted.
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            validateThatLandscapeDoesNotHaveTicketsAndReleases(landscape, organizationId, batchMode);
        }

        // A set, so a tag id shared by items of several member landscapes is passed to the tag
        // deletion only once.
        Set<String> landscapeItemTagsToDelete = new HashSet<>();
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            landscapeItemTagsToDelete.addAll(deleteLandscapeWithItems(landscape, batchMode));
        }

        deleteLandscapeItemTags(landscapeItemTagsToDelete, batchMode);
    }

    private void deleteLandscape(Landscape landscape, String organizationId, boolean batchMode) {
        validateThatLandscapeDoesNotHaveTicketsAndReleases(landscape, organizationId, batchMode);
        Set<String> landscapeItemTagsToDelete = deleteLandscapeWithItems(landscape, batchMode);
        deleteLandscapeItemTags(landscapeItemTagsToDelete, batchMode);
    }

    /**
     * Throws on the first blocker found. Tickets are checked before releases, so a landscape used
     * by both reports only its tickets, listed by technical ticket id and joined with ", ", for
     * example "T1, T2".
     */
    private void validateThatLandscapeDoesNotHaveTicketsAndReleases(Landscape landscape, String organizationId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setLandscapeIds(Collections.singletonList(landscape.getId()));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        if (CollectionUtils.isNotEmpty(tickets)) {
            String ticketIds = StringUtils.join(Utils.getValuesList(tickets, Ticket::getTechnicalTicketId), ", ");
            throw new ApplicationException(String.format("Landscape %s can't be deleted because it's used in tickets:\n %s", landscape.getName(), ticketIds));
        }

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setLandscapeIds(Collections.singletonList(landscape.getId()));
        List<Release> releases = releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);

        if (CollectionUtils.isNotEmpty(releases)) {
            String releaseNames = StringUtils.join(Utils.getValuesList(releases, Release::getTitle), ", ");
            throw new ApplicationException(String.format("Landscape %s can't be deleted because it's used in releases:\n %s", landscape.getName(), releaseNames));
        }
    }

    private Set<String> deleteLandscapeWithItems(Landscape landscape, boolean batchMode) {
        // Binary links go first, then each item, and the landscape record itself last.
        landscapeDao.deleteBinaryLandscapeLinksById(landscape.getId(), batchMode);
        Set<String> landscapeItemTagsToDelete = new HashSet<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // Items without a tag add nothing to the returned set; their tag ids are only
            // collected here and are deleted later by the caller.
            if (landscapeItem.getTagId() != null) {
                landscapeItemTagsToDelete.add(landscapeItem.getTagId());
            }
            landscapeDao.deleteLandscapeItemById(landscapeItem.getId(), batchMode);
        }
        landscapeDao.deleteById(landscape.getId(), batchMode);
        return landscapeItemTagsToDelete;
    }

    private void deleteLandscapeItemTags(Set<String> landscapeItemTagsToDelete, boolean batchMode) {
        // An empty set skips the DAO call entirely.
        if (!landscapeItemTagsToDelete.isEmpty()) {
            tagDao.deleteByIds(new ArrayList<>(landscapeItemTagsToDelete), batchMode);
        }
    }
}
