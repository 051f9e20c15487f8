package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A non-personal account (integration, OAuth client) acting in IRT.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TechnicalUser extends AuthorizedUser {
}
