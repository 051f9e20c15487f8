/*
 * Abstract source of send templates, keyed by connection properties. The directory clients pass it
 * unchanged to their extractors.
 */
package com.garravan.integration.directory.util;

import com.garravan.integration.common.entity.ConnectionProperties;

/**
 * Builds the template (for example a Spring WS WebServiceTemplate) that sends SOAP requests to the
 * system described by the connection properties.
 *
 * @param <T> template type
 */
public abstract class WebServiceTemplateFactory<T> {

    public abstract T getTemplate(ConnectionProperties properties);

}
