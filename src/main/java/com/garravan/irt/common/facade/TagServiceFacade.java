package com.garravan.irt.common.facade;

import java.util.List;

/**
 * Access to tag links for modules that must not depend on the tag service directly.
 */
public interface TagServiceFacade {

    /**
     * Links every tag to every tracked object group; existing links are kept.
     */
    void addLinksBetweenTagsAndTrackedObjectGroups(List<String> tagIds, List<String> trackedObjectGroupIds, String organizationId, boolean batchMode);

}
