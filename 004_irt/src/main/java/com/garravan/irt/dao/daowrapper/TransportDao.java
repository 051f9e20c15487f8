/*
 * Gives callers access to transports, their items, CTS root and child links, and
 * transport-to-ticket links by forwarding each call to a TransportMapper obtained through the
 * inherited getMapperWithCurrentContext accessors, with overloads that take a batchMode flag.
 * Methods taking id lists hand the list and a bound mapper method to inherited list helpers.
 * Criteria searches split one of the two id lists and merge the partial results. Transports
 * returned by criteria or filter queries then pass through initTransportItems, which attaches
 * their items with one further lookup. The counting methods return numbers only and load no items.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and with DaoComponent; it declares no fields of its own,
 * so the mappers and session factory it works with are the ones handed to AbstractDao by the
 * constructor.
 */
@DaoComponent
@Component
public class TransportDao extends AbstractDao<TransportMapper> {

    /**
     * Spring injects the default TransportMapper and, through the qualifier, the bean named
     * batchTransportMapper. Both go unchanged to AbstractDao, whose mapper accessors every method
     * below uses.
     */
    public TransportDao(
        TransportMapper mapper,
        @Qualifier("batchTransportMapper") TransportMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Resolves a transport addressed by either key. The primary id lookup runs first, and only
     * when it returns null is the same string tried as a technical transport id. A transport found
     * by primary id is returned exactly as the mapper gives it, while one found by technical id
     * comes through searchByCriteria and so already has its items attached.
     */
    public Transport getTransportByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = getByIdAndOrganizationId(idOrTechnicalId, organizationId, batchMode);
        if (transport == null) {
            // The criteria hold a single technical id, so with no transport ids set the private
            // search takes the technical-id branch.
            TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria.builder(organizationId)
                .technicalTransportIds(Collections.singletonList(idOrTechnicalId))
                .build();
            List<Transport> foundTransports = searchByCriteria(transportSearchCriteria, batchMode);
            // No match under either key yields null rather than an exception, so callers must
            // null-check the result.
            if (CollectionUtils.isEmpty(foundTransports)) {
                return null;
            }
            // Technical ids are treated as unique per organization. A search returning two or more
            // transports for the same string fails with IllegalStateException instead of picking
            // one.
            if (foundTransports.size() > 1) {
                throw new IllegalStateException(String.format(
                    "Found more than one transport with id '%s' for your organization, but Technical Transport Id must be unique",
                    idOrTechnicalId
                ));
            }
            transport = foundTransports.get(0);
        }
        return transport;
    }

    public int insert(Transport transport) {
        return getMapperWithCurrentContext().insert(transport);
    }

    public int update(Transport transport) {
        return getMapperWithCurrentContext().update(transport);
    }

    public int update(Transport transport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transport);
    }

    /**
     * Goes through the private countByCriteria, which may run several partial counts and sum them;
     * no transport items are loaded.
     */
    public Integer countByCriteria(TransportSearchCriteria transportSearchCriteria) {
        return countByCriteria(transportSearchCriteria, getMapperWithCurrentContext()::countByCriteria);
    }

    /**
     * The mapper is fixed when the bound method reference is created, so every partial query made
     * during one call uses the same mapper instance.
     */
    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria) {
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext()::searchByCriteria);
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, boolean batchMode) {
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    /**
     * The filter result goes through initTransportItems before it is returned, so each transport
     * carries its items; the count variant below does no such loading.
     */
    public List<Transport> selectTransportsByFilter(TransportFilter transportFilter, boolean batchMode) {
        List<Transport> transports = getMapperWithCurrentContext(batchMode).selectTransportsByFilter(transportFilter);
        initTransportItems(transports);
        return transports;
    }

    public Integer selectCountOfFilteredTransports(TransportFilter transportFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCountOfFilteredTransports(transportFilter);
    }

    /**
     * Differs from searchByCriteria only in the mapper statement used; the list splitting and the
     * item loading are the same.
     */
    public List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria transportSearchCriteria) {
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext()::searchByCriteriaWithoutLandscapes);
    }

    /**
     * Only the organization and the landscape are set here, so the search splits on whatever lists
     * the constructor leaves in the criteria.
     */
    public List<Transport> getTransportsByLandscapeId(String landscapeId, String organizationId, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setLandscapeId(landscapeId);
        return searchByCriteria(transportSearchCriteria, batchMode);
    }

    /**
     * Overloads without batchMode either forward isBatchContext() to their flagged twin, as here,
     * or call the no-argument getMapperWithCurrentContext directly. Check which form a method uses
     * before changing it.
     */
    public int deleteByIds(List<String> objectIds) {
        return deleteByIds(objectIds, isBatchContext());
    }

    /**
     * The id list and the bound mapper delete go to the inherited int helper, and its result is
     * returned unchanged.
     */
    public int deleteByIds(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            objectIds,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public List<String> selectCtsChildTransportIdsByParentId(String ctsRootTransportId) {
        return getMapperWithCurrentContext().selectCtsChildTransportIdsByParentId(ctsRootTransportId);
    }

    public List<String> selectCtsChildTransportIdsByParentId(String ctsRootTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsChildTransportIdsByParentId(ctsRootTransportId);
    }

    /**
     * Reads isBatchContext() and passes it on, unlike selectCtsChildTransportIdsByParentId above,
     * which calls the no-argument context accessor.
     */
    public Transport selectCtsRootTransportByChildId(String ctsChildTransportId) {
        return selectCtsRootTransportByChildId(ctsChildTransportId, isBatchContext());
    }

    public Transport selectCtsRootTransportByChildId(String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsRootTransportByChildId(ctsChildTransportId);
    }

    /**
     * Link inserts and deletes return the mapper's int unchanged; a result of 0 is passed back,
     * not turned into an error.
     */
    public int addCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId) {
        return addCtsTransportLink(ctsRootTransportId, ctsChildTransportId, isBatchContext());
    }

    public int addCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addCtsTransportLink(ctsRootTransportId, ctsChildTransportId);
    }

    public int deleteCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId) {
        return deleteCtsTransportLink(ctsRootTransportId, ctsChildTransportId, isBatchContext());
    }

    public int deleteCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteCtsTransportLink(ctsRootTransportId, ctsChildTransportId);
    }

    /**
     * Root-side and child-side bulk deletes use the same int list helper as deleteByIds, so long
     * id lists are handled the same way.
     */
    public int deleteCtsTransportLinksByCtsRootTransportIds(List<String> ids) {
        return deleteCtsTransportLinksByCtsRootTransportIds(ids, isBatchContext());
    }

    public int deleteCtsTransportLinksByCtsRootTransportIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteCtsTransportLinksByCtsRootTransportIds);
    }

    public int deleteCtsTransportLinksByCtsChildTransportIds(List<String> ids) {
        return deleteCtsTransportLinksByCtsChildTransportIds(ids, isBatchContext());
    }

    public int deleteCtsTransportLinksByCtsChildTransportIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteCtsTransportLinksByCtsChildTransportIds);
    }

    public List<TransportItem> getTransportItemsNotHavingTrackedObjectIdByAgentId(String agentId) {
        return getMapperWithCurrentContext().getTransportItemsNotHavingTrackedObjectIdByAgentId(agentId);
    }

    public TransportItem getTransportItemNotHavingTrackedObjectIdByAgentIdAndObjectModificationDateAndObjectName(
        String agentId,
        Date objectModificationDate,
        String objectName
    ) {
        return getMapperWithCurrentContext().getTransportItemNotHavingTrackedObjectIdByAgentIdAndObjectModificationDateAndObjectName(
            agentId,
            objectModificationDate,
            objectName
        );
    }

    public TransportItem getTransportItemById(String transportItemId) {
        return getMapperWithCurrentContext().getTransportItemById(transportItemId);
    }

    /**
     * Lookups by id list go through applyMethodWithStringCollectionArgumentAndThatReturnList
     * rather than straight to the mapper, so any handling of long lists happens there.
     */
    public List<TransportItem> getTransportItemsByIds(List<String> transportItemIds) {
        return getTransportItemsByIds(transportItemIds, isBatchContext());
    }

    public List<TransportItem> getTransportItemsByIds(List<String> transportItemIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            transportItemIds,
            getMapperWithCurrentContext(batchMode)::getTransportItemsByIds
        );
    }

    /**
     * Has no batchMode overload and always binds the no-argument mapper context.
     * initTransportItems calls it, so item loading after a batch-mode search still uses that
     * context.
     */
    public List<TransportItem> getTransportItemsByTransportIds(List<String> transportIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            transportIds,
            getMapperWithCurrentContext()::getTransportItemsByTransportIds
        );
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String transportItemId, String organizationId) {
        return getTransportItemByIdAndOrganizationId(transportItemId, organizationId, isBatchContext());
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String transportItemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
    }

    public List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds) {
        return getTransportItemsByTrackedObjectIds(trackedObjectIds, isBatchContext());
    }

    public List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            trackedObjectIds,
            getMapperWithCurrentContext(batchMode)::getTransportItemsByTrackedObjectIds
        );
    }

    public List<TransportItem> getTargetTransportItemsByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().getTargetTransportItemsByTrackedObjectId(trackedObjectId);
    }

    public List<TransportItem> getTransportItemsBySourceTransportItemId(String sourceTransportItemId) {
        return getTransportItemsBySourceTransportItemId(sourceTransportItemId, isBatchContext());
    }

    public List<TransportItem> getTransportItemsBySourceTransportItemId(String sourceTransportItemId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemsBySourceTransportItemId(sourceTransportItemId);
    }

    /**
     * The four older-version and newer-version queries differ only in their first filter, a
     * landscape id or a source agent id. All four bind the no-argument mapper context and pass the
     * date straight through.
     */
    public List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersion(
        String landscapeId,
        String transportGroupId,
        String trackedObjectGroupId,
        Date trackedObjectLastChangeDate
    ) {
        return getMapperWithCurrentContext().getActiveTransportsWithOlderObjectVersion(
            landscapeId,
            transportGroupId,
            trackedObjectGroupId,
            trackedObjectLastChangeDate
        );
    }

    public List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersionWithSameAgentId(
        String sourceAgentId,
        String transportGroupId,
        String trackedObjectGroupId,
        Date trackedObjectLastChangeDate
    ) {
        return getMapperWithCurrentContext().getActiveTransportsWithOlderObjectVersionWithSameAgentId(
            sourceAgentId, transportGroupId, trackedObjectGroupId, trackedObjectLastChangeDate);
    }

    public List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImported(
        String landscapeId,
        String transportGroupId,
        String trackedObjectGroupId,
        Date trackedObjectLastChangeDate
    ) {
        return getMapperWithCurrentContext().getTransportsThatHaveNewerObjectVersionImported(
            landscapeId,
            transportGroupId,
            trackedObjectGroupId,
            trackedObjectLastChangeDate
        );
    }

    public List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(
        String sourceAgentId,
        String transportGroupId,
        String trackedObjectGroupId,
        Date trackedObjectLastChangeDate
    ) {
        return getMapperWithCurrentContext().getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(
            sourceAgentId,
            transportGroupId,
            trackedObjectGroupId,
            trackedObjectLastChangeDate
        );
    }

    /**
     * Pure pass-through; the prefix and substringLength are interpreted by the mapper statement,
     * not here.
     */
    public Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer substringLength) {
        return getMapperWithCurrentContext().getMaxTransportNumberByOrganizationIdAndPrefix(organizationId, prefix, substringLength);
    }

    public int addTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().addTransportItem(transportItem);
    }

    public int deleteTransportItemsByIdsOrSourceTransportItemIds(List<String> sourceTransportItemIds) {
        return deleteTransportItemsByIdsOrSourceTransportItemIds(sourceTransportItemIds, isBatchContext());
    }

    public int deleteTransportItemsByIdsOrSourceTransportItemIds(List<String> sourceTransportItemIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            sourceTransportItemIds,
            getMapperWithCurrentContext(batchMode)::deleteTransportItemsByIdsOrSourceTransportItemIds
        );
    }

    /**
     * Adds a single transport-to-ticket link and returns the mapper's int; there is no overload
     * taking batchMode.
     */
    public int addLinkBetweenTransportAndTicket(String transportId, String ticketId) {
        return getMapperWithCurrentContext().addLinkBetweenTransportAndTicket(transportId, ticketId);
    }

    public List<String> getTicketIdsByTransportId(String transportId) {
        return getMapperWithCurrentContext().getTicketIdsByTransportId(transportId);
    }

    public List<String> getTicketIdsByTransportId(String transportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketIdsByTransportId(transportId);
    }

    /**
     * Unlike most list lookups, this overload calls the no-argument context accessor instead of
     * forwarding isBatchContext().
     */
    public List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            ticketIds,
            getMapperWithCurrentContext()::selectTransportToTicketLinksByTicketIds
        );
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            ticketIds,
            getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinksByTicketIds
        );
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds) {
        return selectTransportToTicketLinksByTransportIds(transportIds, isBatchContext());
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            transportIds,
            getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinksByTransportIds
        );
    }

    /**
     * Bulk link deletes can be driven from either side, by transport ids here or by ticket ids
     * below, each through the int list helper.
     */
    public int deleteAllLinksBetweenTransportAndTicketByTransportIds(List<String> transportIds) {
        return deleteAllLinksBetweenTransportAndTicketByTransportIds(transportIds, isBatchContext());
    }

    public int deleteAllLinksBetweenTransportAndTicketByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            transportIds,
            getMapperWithCurrentContext(batchMode)::deleteAllLinksBetweenTransportAndTicketByTransportIds
        );
    }

    public int deleteAllLinksBetweenTransportAndTicketByTicketIds(List<String> ticketIds) {
        return deleteAllLinksBetweenTransportAndTicketByTicketIds(ticketIds, isBatchContext());
    }

    public int deleteAllLinksBetweenTransportAndTicketByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ticketIds,
            getMapperWithCurrentContext(batchMode)::deleteAllLinksBetweenTransportAndTicketByTicketIds
        );
    }

    /**
     * A result of 0 from the mapper is returned as is; nothing here checks that a row was updated.
     */
    public int updateTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().updateTransportItem(transportItem);
    }

    public int updateTransportItem(TransportItem transportItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTransportItem(transportItem);
    }

    public List<String> getTransportIdsByTicketId(String ticketId) {
        return getTransportIdsByTicketId(ticketId, isBatchContext());
    }

    public List<String> getTransportIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportIdsByTicketId(ticketId);
    }

    /**
     * Counts matches for criteria whose id lists may be long. Which list gets split depends only
     * on transportIds: more than 2000 entries, say 2001, split transportIds, while 2000 or fewer
     * split technicalTransportIds, even when that list is empty or null. Each time the helper
     * invokes the lambda with a sublist, one count runs and is added to the total.
     */
    private Integer countByCriteria(TransportSearchCriteria transportSearchCriteria, Function<TransportSearchCriteria, Integer> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(transportSearchCriteria);
        // A MutableInt is used because the lambda cannot reassign a local int. It starts at 0, so
        // if the lambda is never invoked the method returns 0.
        MutableInt transportsCount = new MutableInt();
        // Sublists are set only on this object, never on the caller's criteria. The same object is
        // reused for every sublist, and each call overwrites just the list being split, while the
        // other list keeps what copyTransportSearchCriteria gave it.
        TransportSearchCriteria partialTransportSearchCriteria = TransportSearchCriteria.copyTransportSearchCriteria(transportSearchCriteria);
        // Example: 2500 transport ids and 10 technical ids give a total of 2510 and split
        // transportIds, while 1500 and 10 give 1510 and split technicalTransportIds.
        if (CollectionUtils.size(transportSearchCriteria.getTransportIds()) > 2000) {
            performPartialOperation(
                numberOfElementsInAllLists,
                transportSearchCriteria.getTransportIds(),
                sublist -> {
                    partialTransportSearchCriteria.setTransportIds(sublist);
                    // add unboxes the Integer through intValue, so a null count from the mapper
                    // throws NullPointerException here.
                    transportsCount.add(method.apply(partialTransportSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                transportSearchCriteria.getTechnicalTransportIds(),
                sublist -> {
                    partialTransportSearchCriteria.setTechnicalTransportIds(sublist);
                    transportsCount.add(method.apply(partialTransportSearchCriteria));
                }
            );
        }
        return transportsCount.intValue();
    }

    /**
     * Uses the same splitting rule as countByCriteria, but each partial result list is appended in
     * the order the helper invokes the lambda.
     */
    private List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, Function<TransportSearchCriteria, List<Transport>> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(transportSearchCriteria);
        List<Transport> transports = new ArrayList<>();
        TransportSearchCriteria partialTransportSearchCriteria = TransportSearchCriteria.copyTransportSearchCriteria(transportSearchCriteria);
        if (CollectionUtils.size(transportSearchCriteria.getTransportIds()) > 2000) {
            performPartialOperation(
                numberOfElementsInAllLists,
                transportSearchCriteria.getTransportIds(),
                sublist -> {
                    partialTransportSearchCriteria.setTransportIds(sublist);
                    // addAll throws NullPointerException if a partial query returns null instead
                    // of an empty list.
                    transports.addAll(method.apply(partialTransportSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                transportSearchCriteria.getTechnicalTransportIds(),
                sublist -> {
                    partialTransportSearchCriteria.setTechnicalTransportIds(sublist);
                    transports.addAll(method.apply(partialTransportSearchCriteria));
                }
            );
        }
        // Items are loaded once, after every partial query has finished, so one
        // getTransportItemsByTransportIds call covers the transports from all sublists.
        initTransportItems(transports);
        return transports;
    }

    /**
     * CollectionUtils.size counts a null list as 0, so criteria with neither list set give 0. For
     * 3 transport ids and 2 technical ids the result is 5.
     */
    private int getNumberOfElementsInAllLists(TransportSearchCriteria transportSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(transportSearchCriteria.getTransportIds());
        numberOfElementsInAllLists += CollectionUtils.size(transportSearchCriteria.getTechnicalTransportIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Fetches items for all the given transports in one getTransportItemsByTransportIds call and
     * sets each transport's item list from the result, keyed by transport id.
     */
    private void initTransportItems(List<Transport> transports) {
        // distinct removes repeated ids, for example when two partial searches returned the same
        // transport, before the lookup. The map is keyed by TransportItem.getTransportId, and
        // groupingBy throws NullPointerException if an item has a null transport id.
        Map<String, List<TransportItem>> transportIdToTransportItems = getTransportItemsByTransportIds(
            transports
                .stream()
                .map(AbstractEntity::getId)
                .distinct()
                .toList()
        )
            .stream()
            .collect(
                Collectors.groupingBy(
                    TransportItem::getTransportId,
                    Collectors.mapping(
                        Function.identity(),
                        Collectors.toList()
                    )
                )
            );
        // A transport with no items gets its own new empty ArrayList rather than null or a shared
        // list. With transports A and B where only A has two items, A gets those two and B gets an
        // empty list. Repeated Transport objects with the same id receive the same list instance
        // from the map.
        transports.forEach(
            transport -> transport.setTransportItems(
                transportIdToTransportItems.getOrDefault(transport.getId(), new ArrayList<>())
            )
        );
    }
}
