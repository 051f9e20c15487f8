/*
 * Serves audit-log search and the option lists for audit filters under /api/audit. Both endpoints
 * first resolve the caller through UserSearchService. Search turns each request item into search
 * criteria tied to the caller's organization, then hands the criteria and the caller's roles to
 * AuditService. The filter endpoint builds AuditFilterPossibleValues from the same roles. Roles
 * come from getRolesOfCurrentUser, which reloads the user only when the caller is a User, so any
 * other kind of authorized caller passes an empty role list.
 */
package com.garravan.irt.rest;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.dto.response.AuditFilterPossibleValues;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.AuditEntriesRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit")
@Slf4j
@AllArgsConstructor
public class AuditController {

    private final AuditService auditService;
    private final UserSearchService userSearchService;

    @PostMapping(path = "/search",
            produces = "application/json",
            consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAuditEntries(@RequestBody List<AuditEntriesRequest> auditEntriesRequests) {
        log.debug("/api/audit/search: {}", auditEntriesRequests);
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();

        List<AuditEntrySearchCriteria> auditEntrySearchCriteriaList = new ArrayList<>();
        // There is one criteria object per request item, in request order. An empty array gives an
        // empty criteria list that is still passed to the service.
        for (AuditEntriesRequest auditEntriesRequest : auditEntriesRequests) {
            // The organization id always comes from the resolved caller and is stamped onto each
            // item's criteria.
            auditEntrySearchCriteriaList.add(auditEntriesRequest.toAuditEntrySearchCriteria(authorizedUser.getOrganizationId()));
        }

        List<AuditEntry> auditEntries = auditService.searchAuditEntries(auditEntrySearchCriteriaList, getRolesOfCurrentUser(authorizedUser));
        log.debug("/api/audit/search results: {}", auditEntries);
        return ResponseDto.create().data(auditEntries);
    }

    @GetMapping(path = "/possibleValues", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPossibleValuesForFilters() {
        log.debug("/api/audit/possibleValues");
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();
        // The option values are built from the caller's roles alone. No organization id or stored
        // data is passed in here.
        AuditFilterPossibleValues auditFilterPossibleValues = new AuditFilterPossibleValues(getRolesOfCurrentUser(authorizedUser));
        log.debug("/api/audit/possibleValues results: {}", auditFilterPossibleValues);
        return ResponseDto.create().data(auditFilterPossibleValues);
    }

    /**
     * Returns the roles of the caller that map to a known UserRole. The list is empty when the
     * caller is not a User instance, or when none of the stored role titles can be mapped.
     */
    private List<UserRole> getRolesOfCurrentUser(AuthorizedUser authorizedUser) {
        List<UserRole> userRoles = new ArrayList<>();

        if (authorizedUser instanceof User) {
            // The caller's technical id is the lookup key for the user record that carries the
            // role titles.
            User currentUser = userSearchService.getUserWithRolesByEmail(authorizedUser.getTechnicalId());
            for (String roleTitle : currentUser.getUserRoles()) {
                // Titles with no matching UserRole are dropped without error. Titles that map to
                // the same role are each added, so the list can hold duplicates.
                UserRole.getRoleFromNameIfPossible(roleTitle).ifPresent(userRoles::add);
            }
        }

        return userRoles;
    }
}
