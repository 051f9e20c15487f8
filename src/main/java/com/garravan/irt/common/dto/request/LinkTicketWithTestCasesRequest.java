/*
 * Test case ids to link to and to unlink from a ticket; both lists start empty rather than null.
 */
package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LinkTicketWithTestCasesRequest {

    private List<String> selectedTestCaseIdsForAdding = new ArrayList<>();
    private List<String> selectedTestCaseIdsForRemoving = new ArrayList<>();
}
