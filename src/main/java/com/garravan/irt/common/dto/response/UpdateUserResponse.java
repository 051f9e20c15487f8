/*
 * Returns the updated user together with a warning text; both are null until set.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.User;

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
public class UpdateUserResponse {

    private User user;
    private String warningMessage;
}
