/*
 * Request object that carries the fields needed to create or update a message-sending entry:
 * target URL, adapter type, HTTP method, body content type, headers and body. The two hand-written
 * getters replace the Lombok ones so that callers never receive null for the headers or the body.
 * Headers and body are left out of toString.
 */
package com.garravan.irt.common.model.testingtool.messagesending.dto;

import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString(exclude = {"requestHeaders", "requestBody"})
public class SendMessageUpsertRequest {

    private String id;

    private String integrationObjectId;

    private String collection;

    private String name;

    private String url;

    private SupportedAdapterType adapterType;

    private RequestBodyContentType requestBodyContentType;

    private RequestMethod requestMethod;

    private List<Header> requestHeaders;

    private String requestBody;


    // Creates an empty list the first time it is called while the field is null and stores it in
    // the field, so headers a caller adds to the returned list stay on this request.
    public List<Header> getRequestHeaders() {
        if (requestHeaders == null) {
            requestHeaders = new ArrayList<>();
        }
        return requestHeaders;
    }


    // Reports a missing body as an empty string, but leaves the field itself null.
    public String getRequestBody() {
        return requestBody != null ? requestBody : "";
    }
}
