/*
 * Base for the per-operation senders. Each directory client holds one extractor per response type
 * and passes it the template factory along with the request bean.
 */
package com.garravan.integration.directory.util;

/**
 * Sends a {@link WebServiceRequest} through a template from the given factory and returns the
 * unwrapped response payload.
 *
 * @param <REQ> request payload type
 * @param <RES> response payload type
 */
public abstract class WebServiceExtractor<REQ, RES> {

    public abstract RES requestRemoteService(WebServiceTemplateFactory delegatingFactory, WebServiceRequest<REQ, RES> requestBean);

}
