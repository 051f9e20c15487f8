/*
 * User list response that also returns the current user and a warning text; every field is null
 * until set.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetUsersResponse {

    private List<User> users;
    private User currentUser;
    private String warningMessage;
}
