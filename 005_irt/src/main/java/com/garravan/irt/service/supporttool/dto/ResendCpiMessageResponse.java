/*
 * Plain mutable holder, with Lombok getters, setters and toString, for a response body, its HTTP
 * status, two identifier strings and a custom error message.
 */
package com.garravan.irt.service.supporttool.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpStatusCode;

@Getter
@Setter
@ToString
public class ResendCpiMessageResponse {

    private String body;
    private HttpStatusCode httpStatus;
    private String messageProcessingLogId;
    private String correlationId;
    private String customErrorMessage;

}
