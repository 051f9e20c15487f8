/*
 * Plain bean returned after a test e-mail attempt, built either in one constructor call or by a
 * JSON mapper through its setters.
 */
package com.garravan.irt.rest.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of sending a test e-mail: whether it was sent, and the error text if not.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TestEmailResponseDto {

    private boolean success;
    private String errorMessage;

}
