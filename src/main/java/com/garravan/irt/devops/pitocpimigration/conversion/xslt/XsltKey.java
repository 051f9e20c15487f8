/*
 * Key for looking up XSLT templates by channel direction, adapter type and whether the default
 * template is wanted. @Data gives equals and hashCode over all three fields, so a key built with
 * XsltKey.of finds an entry stored under equal values.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the XSLT template that converts a channel: direction, adapter type and whether the
 * default template (e.g. "jms sender default") is meant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class XsltKey implements Serializable {

    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    private boolean defaultTemplate;
}
