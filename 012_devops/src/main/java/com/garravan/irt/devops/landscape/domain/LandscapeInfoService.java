/*
 * Builds landscape summaries that pair each landscape's id and name with its landscape items and
 * flag whether it is composite. One entry point is scoped to the organization returned by the user
 * search service; the other is scoped to a given agent, object group and organization. Each
 * gathers plain landscapes first and composite landscapes of the CPI and API management platforms
 * second, then sends both through shared converters, so plain entries always precede composite
 * ones in the result. A composite entry's item list is assembled from its member landscapes rather
 * than read from it.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.dto.response.LandscapeInfoResponse;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@DomainService
@AllArgsConstructor
public class LandscapeInfoService {

    private final LandscapeDao landscapeDao;
    private final LandscapeSearchService landscapeSearchService;
    private final UserSearchService userSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TagDao tagDao;

    /**
     * The organization id is fetched separately for each half, by a no-argument call on the user
     * search service.
     */
    public List<LandscapeInfoResponse> prepareLandscapeInfos() {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForLandscapes());
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForCompositeLandscapes());
        return landscapeInfoResponseList;
    }

    public List<LandscapeInfoResponse> getLandscapeInfosByAgentIdAndObjectGroupId(String agentId, String objectGroupId, String organizationId) {
        boolean batchMode = false;
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        // Plain landscapes are chosen by agent and organization only; the object group narrows
        // just the composite half, through its tags.
        landscapeInfoResponseList.addAll(parseLandscapeInfoResponsesFromLandscapes(
            landscapeDao.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId)
        ));
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(agentId, objectGroupId, organizationId, false));
        return landscapeInfoResponseList;
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForLandscapes() {
        List<Landscape> landscapes = landscapeSearchService.getLandscapes(false, true, userSearchService.retrieveOrganizationId());
        return parseLandscapeInfoResponsesFromLandscapes(landscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapes() {
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = new SearchCompositeLandscapesRequest();
        searchCompositeLandscapesRequest.setPlatforms(Arrays.asList(
            Platform.CPI, Platform.API_MANAGEMENT
        ));
        searchCompositeLandscapesRequest.setCompositeLandscapeIds(Collections.emptyList());
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest,
            userSearchService.retrieveOrganizationId(),
            true
        );
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(
            String agentId,
            String objectGroupId,
            String organizationId,
            boolean batchMode
    ) {
        // Unlike the organization-wide request, this one filters by agent and by the tags linked
        // to the object group, and sets no composite landscape ids.
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = SearchCompositeLandscapesRequest.builder()
                .platforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT))
                .agentId(agentId)
                .tagIds(tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(objectGroupId), batchMode).stream()
                        .map(TagToTrackedObjectGroupLink::getTagId).collect(Collectors.toSet()))
                .build();
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
                searchCompositeLandscapesRequest,
                organizationId,
                batchMode
        );
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromLandscapes(List<Landscape> landscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        // Plain landscapes keep their own item list as it is, with the composite flag off.
        landscapes.forEach(landscape -> landscapeInfoResponseList.add(
            LandscapeInfoResponse.builder()
                .id(landscape.getId())
                .landscapeName(landscape.getName())
                .landscapeItemList(landscape.getLandscapeItems())
                .isComposite(false)
                .build()
        ));
        return landscapeInfoResponseList;
    }

    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromCompositeLandscapes(List<CompositeLandscape> compositeLandscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        compositeLandscapes.forEach(compositeLandscape -> landscapeInfoResponseList.add(
            LandscapeInfoResponse.builder()
                .id(compositeLandscape.getId())
                .landscapeName(compositeLandscape.getName())
                .landscapeItemList(getRelatedLandscapeItems(compositeLandscape.getLandscapes()))
                .isComposite(true)
                .build()
        ));
        return landscapeInfoResponseList;
    }

    /**
     * Lists the first member landscape's source item, then each member's first target item in
     * member order; for members A, B, C the result is [A source, A target, B target, C target]. An
     * empty member list makes get(0) throw IndexOutOfBoundsException.
     */
    private List<LandscapeItem> getRelatedLandscapeItems(List<Landscape> landscapes) {
        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(landscapes.get(0).getSourceLandscapeItem());
        landscapeItems.addAll(
            landscapes.stream().map(Landscape::getFirstTargetLandscapeItem).collect(Collectors.toList())
        );
        return landscapeItems;
    }
}
