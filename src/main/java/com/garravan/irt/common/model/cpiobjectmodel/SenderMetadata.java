/*
 * Extends endpoint metadata with what is known of one iFlow sender: the owning iFlow, the listen
 * address, authentication and CSRF settings, links to other processes, and the BPMN element ids of
 * the process it starts. isClientCertificateAuthType compares the stored authentication type with
 * the IFlowModel constant.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A sender endpoint of an iFlow process, as read from its BPMN model.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class SenderMetadata extends CpiEndpointMetadata {

    /**
     * Technical name of the iFlow the sender belongs to.
     */
    private String iFlowTechnicalName;

    /**
     * Component type of the start of the process before it was changed for testing (e.g. "Timer").
     */
    private String initialComponentType;

    /**
     * Address (URL path, queue name...) the sender listens on.
     */
    private String url;

    /**
     * Free text compared with IFlowModel.CLIENT_CERTIFICATE_AUTH_TYPE.
     */
    private String authenticationType;
    private boolean csrfProtected;

    /**
     * The process calls another process of the same iFlow.
     */
    private boolean hasLinkToAnotherProcessInTheIFlow;

    /**
     * Ids of the BPMN elements of the process started by this sender (model step ids).
     */
    private List<String> idsRelatedToThisProcess = new ArrayList<>();

    /**
     * The constant is the receiver, so a null authentication type yields false instead of
     * throwing.
     */
    public boolean isClientCertificateAuthType() {
        return IFlowModel.CLIENT_CERTIFICATE_AUTH_TYPE.equals(authenticationType);
    }
}
