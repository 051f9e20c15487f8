/*
 * Carries a downloaded payload plus the transport it belongs to; the transport comes through the
 * constructor, while payload, size and download time are set through the inherited setters.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto;

import com.garravan.irt.pro.ejbclient.dto.ProTransport;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoadProFileOrCtsChildTransportPayloadResult extends LoadProObjectPayloadResult {

    private ProTransport proTransport;

    public LoadProFileOrCtsChildTransportPayloadResult(ProTransport proTransport) {
        this.proTransport = proTransport;
    }
}
