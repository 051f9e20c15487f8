/*
 * Concrete process context that adds only a title; the starter passes the same title that it
 * writes into the start, completion and failure progress lines.
 */
package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class BusinessEntityProcessContext extends AbstractBusinessEntityProcessContext {

    private final String processTitle;

    public BusinessEntityProcessContext(String processId, AbstractBusinessEntityRequest request, String processTitle) {
        super(processId, request);
        this.processTitle = processTitle;
    }
}
