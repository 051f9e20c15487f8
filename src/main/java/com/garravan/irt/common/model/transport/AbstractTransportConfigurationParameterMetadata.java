/*
 * Base for transport configuration parameter metadata, holding the parameter name and the
 * inheritFromSource flag; equals and hashCode compare only these two fields unless a subclass
 * overrides them.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public abstract class AbstractTransportConfigurationParameterMetadata implements TransportConfigurationParameterMetadata, Serializable {

    protected String parameterName;

    protected boolean inheritFromSource;
}
