/*
 * Exposes tag management over HTTP under /api/tag: searching, creating, updating and deleting
 * tags, linking and unlinking them to tracked object groups, and bulk import from CSV. Each
 * handler logs the request at debug level, adds the caller's organization id and, where needed,
 * the user name or the user with roles from UserSearchService, and then delegates to TagService or
 * TagsImportService. Write handlers return a ResponseDto that carries only a success message,
 * while search and import return data. Service exceptions are not caught here, so a success
 * message is built only after the service call returns.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.tag.TagService;
import com.garravan.irt.changetracking.tag.dto.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.changetracking.tag.dto.CreateTagRequest;
import com.garravan.irt.changetracking.tag.dto.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.changetracking.tag.dto.TagSearchRequest;
import com.garravan.irt.changetracking.tag.dto.UpdateTagRequest;
import com.garravan.irt.changetracking.tag.tagsimport.TagsImportService;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagsImportResponse;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/tag")
@RequiredArgsConstructor
public class TagController {

    /**
     * The final fields are set by the Lombok-generated constructor, so Spring injects all three
     * services when it creates the controller.
     */
    private final TagService tagService;
    private final UserSearchService userSearchService;
    private final TagsImportService tagsImportService;

    @PostMapping(path = "/search", consumes = "application/json", produces = "application/json")
    public ResponseDto selectTags(@RequestBody TagSearchRequest tagSearchRequest) {

        log.debug("POST /api/tag/search. Request body: {}", tagSearchRequest);

        // The organization id scopes the search to the caller's organization; the trailing false
        // is a flag whose meaning is set by TagService.
        List<Tag> tags = tagService.selectTags(
            tagSearchRequest,
            userSearchService.retrieveOrganizationId(),
            false
        );

        return ResponseDto.create().data(tags);
    }

    @PostMapping(consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTag(@RequestBody CreateTagRequest createTagRequest) {

        log.debug("POST /api/tag. Request body: {}", createTagRequest);

        // The arguments here are request, user name, organization id, but updateTag takes the
        // organization id before the user name, so each call's own order must be kept when
        // editing.
        tagService.createTag(
            createTagRequest,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveOrganizationId(),
            false
        );

        return ResponseDto.create().message("Tag was successfully created");
    }

    @PutMapping(consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto updateTag(@RequestBody UpdateTagRequest updateTagRequest) {

        log.debug("PUT /api/tag. Request body: {}", updateTagRequest);

        tagService.updateTag(
            updateTagRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );

        return ResponseDto.create().message("Tag was successfully updated");
    }

    @DeleteMapping(consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTLandscapeManager"})
    public ResponseDto deleteTags(@RequestBody List<String> tagIds) {

        log.debug("DELETE /api/tag. Request body: {}", tagIds);

        // Deletion passes the current user with roles instead of just the user name, plus two
        // false flags. The ids come straight from a JSON array body such as ["t1","t2"].
        tagService.deleteTags(
            tagIds,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserWithRoles(),
            false,
            false
        );

        return ResponseDto.create().message("Tags were successfully deleted");
    }

    @PostMapping(path = "/attach", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto attachTagsToTrackedObjectGroups(@RequestBody AttachTagsToTrackedObjectGroupsRequest attachTagsToTrackedObjectGroupsRequest) {

        log.debug("POST /api/tag/attach. Request body: {}", attachTagsToTrackedObjectGroupsRequest);

        // The two false flags are passed through unchanged, and TagService decides their effect;
        // detach below passes the same pair.
        tagService.attachTagsToTrackedObjectGroups(
            attachTagsToTrackedObjectGroupsRequest,
            userSearchService.retrieveOrganizationId(),
            false,
            false
        );

        return ResponseDto.create().message("Links between tags and tracked objects were successfully created");
    }

    @DeleteMapping(path = "/detach", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto detachTagsFromTrackedObjectGroups(@RequestBody DetachTagsFromTrackedObjectGroupsRequest detachTagsFromTrackedObjectGroupsRequest) {

        log.debug("DELETE /api/tag/detach. Request body: {}", detachTagsFromTrackedObjectGroupsRequest);

        tagService.detachTagsFromTrackedObjectGroups(
            detachTagsFromTrackedObjectGroupsRequest,
            userSearchService.retrieveOrganizationId(),
            false,
            false
        );

        return ResponseDto.create().message("Links between tags and tracked objects were successfully deleted");
    }

    /**
     * The CSV and the optional mapping-rules file are multipart parts, and the other settings are
     * request parameters. Spring binds repeated or comma-separated values to the String arrays.
     * The sender and receiver selectors and the mapping file are optional and arrive as null when
     * omitted.
     */
    @PostMapping(path = "/import", consumes = "multipart/form-data", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTagsFromCsv(@RequestPart(value = "csvPayload") MultipartFile csvPayload,
                                         @RequestParam(value = "previewMode") boolean previewMode,
                                         @RequestParam(value = "hasHeader") boolean hasHeader,
                                         @RequestParam(value = "overwriteLinks") boolean overwriteLinks,
                                         @RequestParam(value = "agentPlatform") Platform agentPlatform,
                                         @RequestParam(value = "agentSystemId") String agentSystemId,
                                         @RequestParam(value = "tagNameColumnNamesOrIndexes") String[] tagNameColumnNamesOrIndexes,
                                         @RequestParam(value = "integrationObjectNameColumnNamesOrIndexes") String[] integrationObjectNameColumnNamesOrIndexes,
                                         @RequestParam(value = "senderChannelNameColumnNamesOrIndexes", required = false) String[] senderChannelNameColumnNamesOrIndexes,
                                         @RequestParam(value = "receiverChannelNameColumnNamesOrIndexes", required = false) String[] receiverChannelNameColumnNamesOrIndexes,
                                         @RequestPart(value = "objectNameMappingRulesCsvPayload", required = false) MultipartFile objectNameMappingRulesCsvPayload) throws IOException {

        log.debug("POST /api/tag/import. Params: previewMode={},hasHeader={},overwriteLinks={},agentPlatform={},agentSystemId={},tagNameColumnNamesOrIndexes={},integrationObjectNameColumnNamesOrIndexes={},senderChannelNameColumnNamesOrIndexes={},receiverChannelNameColumnNamesOrIndexes={}",
            previewMode, hasHeader, overwriteLinks, agentPlatform, agentSystemId, tagNameColumnNamesOrIndexes, integrationObjectNameColumnNamesOrIndexes, senderChannelNameColumnNamesOrIndexes, receiverChannelNameColumnNamesOrIndexes);

        // getBytes loads each upload fully into memory and may throw IOException, which the method
        // declares rather than handles. The organization id and CSV bytes go to builder(), and
        // every other setting is chained on. The mapping file becomes bytes only when present;
        // otherwise null is passed.
        TagsImportRequest tagsImportRequest = TagsImportRequest.builder(userSearchService.retrieveOrganizationId(), csvPayload.getBytes())
            .previewMode(previewMode)
            .hasHeader(hasHeader)
            .overwriteLinks(overwriteLinks)
            .agentPlatform(agentPlatform)
            .agentSystemId(agentSystemId)
            .tagNameColumnNamesOrIndexes(tagNameColumnNamesOrIndexes)
            .integrationObjectNameColumnNamesOrIndexes(integrationObjectNameColumnNamesOrIndexes)
            .senderChannelNameColumnNamesOrIndexes(senderChannelNameColumnNamesOrIndexes)
            .receiverChannelNameColumnNamesOrIndexes(receiverChannelNameColumnNamesOrIndexes)
            .objectNameMappingRulesCsvPayload(objectNameMappingRulesCsvPayload != null ? objectNameMappingRulesCsvPayload.getBytes() : null)
            .build();

        // previewMode only travels inside the request. TagsImportService decides what a preview
        // changes, and its response is returned as data in either case.
        TagsImportResponse tagsImportResponse = tagsImportService.importTagsFromCsv(tagsImportRequest, userSearchService.retrieveCurrentUserName());

        return ResponseDto.create().data(tagsImportResponse);
    }
}
