/*
 * The no-argument constructor starts with an empty list, while the all-arguments constructor keeps
 * whatever list is passed, including null.
 */
package com.garravan.irt.common.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Test runs whose reports include deleted messages and must be rebuilt.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DeleteMessagesResponse {

    private List<String> testRunIdsForReportRebuilding = new ArrayList<>();
}
