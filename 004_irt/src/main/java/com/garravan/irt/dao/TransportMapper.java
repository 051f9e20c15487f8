package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportMapper {

    /**
     * Returns null when the transport does not exist or belongs to another organization.
     */
    Transport getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Boxed Integer return, so a null result reaches the caller instead of making MyBatis throw as
     * it would for a primitive int.
     */
    Integer countByCriteria(TransportSearchCriteria transportSearchCriteria);

    List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria);

    List<Transport> selectTransportsByFilter(TransportFilter transportFilter);

    /**
     * Boxed Integer like countByCriteria, so unboxing a null result throws NullPointerException.
     */
    Integer selectCountOfFilteredTransports(TransportFilter transportFilter);

    List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria transportSearchCriteria);

    int insert(Transport transport);

    int update(Transport transport);

    int deleteByIds(List<String> ids);

    /**
     * Gets transport items that do not have tracked object id by agent id
     * @param agentId to filter by
     * @return list of transport items
     */
    List<TransportItem> getTransportItemsNotHavingTrackedObjectIdByAgentId(String agentId);

    /**
     * Gets a transport item that does not have tracked object id by agent id, object modification date and object name
     * @param agentId to filter by
     * @param objectModificationDate to filter by
     * @param objectName to filter by
     * @return transport item
     */
    TransportItem getTransportItemNotHavingTrackedObjectIdByAgentIdAndObjectModificationDateAndObjectName(
        String agentId,
        Date objectModificationDate,
        String objectName
    );

    /**
     * Single-row lookup: null when no item matches; the next method also requires the organization
     * to match.
     */
    TransportItem getTransportItemById(String id);

    TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId);

    List<TransportItem> getTransportItemsByIds(List<String> transportItemIds);

    List<TransportItem> getTransportItemsByTransportIds(List<String> transportIds);

    List<TransportItem> getTransportItemsBySourceTransportItemId(String sourceTransportItemId);

    List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds);

    List<TransportItem> getTargetTransportItemsByTrackedObjectId(String id);

    /**
     * Takes a group ID; the WithSameAgentId variant below takes a single tracked object ID with
     * the same remaining arguments.
     */
    List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersion(
        String trackedObjectGroupId,
        String targetNodeAgentId,
        String organizationId,
        Date modificationDate
    );

    List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersionWithSameAgentId(
        String trackedObjectId,
        String targetNodeAgentId,
        String organizationId,
        Date modificationDate
    );


    /**
     * Takes a group ID; the WithSameAgentId variant below takes a single tracked object ID with
     * the same remaining arguments.
     */
    List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImported(
        String trackedObjectGroupId,
        String targetNodeAgentId,
        String organizationId,
        Date modificationDate
    );

    List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(
        String trackedObjectId,
        String targetNodeAgentId,
        String organizationId,
        Date modificationDate
    );

    /**
     * Boxed result: null when no transport in the organization has the prefix, so handle null
     * before any arithmetic on it.
     */
    Integer getMaxTransportNumberByOrganizationIdAndPrefix(
        String organizationId,
        String prefix,
        Integer rowsTo
    );

    int addTransportItem(TransportItem transportItem);

    int updateTransportItem(TransportItem transportItem);

    int deleteTransportItemsByIdsOrSourceTransportItemIds(List<String> ids);

    /**
     * Adds one transport-ticket link per call and returns the number of inserted link rows.
     */
    int addLinkBetweenTransportAndTicket(String transportId, String ticketId);

    List<String> getTicketIdsByTransportId(String transportId);

    List<String> getTransportIdsByTicketId(String ticketId);

    List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds);

    List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds);

    int deleteAllLinksBetweenTransportAndTicketByTransportIds(List<String> transportIds);

    int deleteAllLinksBetweenTransportAndTicketByTicketIds(List<String> ticketIds);

    /**
     * Selects CTS not root CTS transports by root CTS transport ID.
     * @param parentTransportId root CTS transport ID
     * @return list of CTS not root CTS transports
     */
    List<String> selectCtsChildTransportIdsByParentId(String parentTransportId);

    /**
     * Selects a root CTS transport by not root CTS transport ID.
     * @param childTransportId not root CTS transport ID
     * @return root CTS transport
     */
    Transport selectCtsRootTransportByChildId(String childTransportId);

    /**
     * Root transport ID comes first and child ID second; swapping them records the link in the
     * opposite direction.
     */
    int addCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId);

    /**
     * Same argument order as addCtsTransportLink: root ID first, child ID second.
     */
    int deleteCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId);

    int deleteCtsTransportLinksByCtsRootTransportIds(List<String> ids);

    int deleteCtsTransportLinksByCtsChildTransportIds(List<String> childIds);
}
