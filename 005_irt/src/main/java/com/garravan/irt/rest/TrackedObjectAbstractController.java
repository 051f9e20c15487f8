/*
 * Serves as a base for tracked-object controllers. It replaces an object's changeBy SAP user name
 * with the mapped IRT user name from the same organization, and keeps the original value when no
 * mapping exists.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class TrackedObjectAbstractController {

    protected final UserSearchService userSearchService;

    protected final UserDao userDao;

    protected void substituteChangeByValue(TrackedObject trackedObject, String organizationId) {
        // A null result means no mapping was found, so changeBy keeps the SAP name.
        String userName = userSearchService.getIrtUserNameBySapUserName(trackedObject.getChangeBy(), organizationId);
        if (userName != null) {
            trackedObject.setChangeBy(userName);
        }
    }

    protected void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        // The list form loads the organization's whole name map once and looks up each object in
        // memory, rather than making one service call per object as the single form does. The
        // value taken from the map is the IRT name that replaces changeBy.
        Map<String, String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject: trackedObjects) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }

}
