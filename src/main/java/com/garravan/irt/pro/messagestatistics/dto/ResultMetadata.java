/*
 * Mutable holder with Lombok accessors and both an empty and an all-fields constructor; the
 * all-fields constructor takes code, details and text in that order.
 */
package com.garravan.irt.pro.messagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Code, text and details of the Result element of a message statistics reply.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ResultMetadata {

    private String code;
    private String details;
    private String text;
}
