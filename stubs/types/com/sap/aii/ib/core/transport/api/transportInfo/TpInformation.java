// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.transport.api.transportInfo.TpInformation (not the real SAP code).
package com.sap.aii.ib.core.transport.api.transportInfo;

import com.sap.aii.ib.core.transport.api.constants.TransportDirection;
import com.sap.guid.GUID;

import java.io.Serializable;

/**
 * Transport header: its id and direction.
 */
public class TpInformation implements Serializable {

    private final GUID transportId;
    private final TransportDirection transportDirection;

    public TpInformation(GUID transportId, TransportDirection transportDirection) {
        this.transportId = transportId;
        this.transportDirection = transportDirection;
    }

    public GUID getTransportId() {
        return transportId;
    }

    public TransportDirection getTransportDirection() {
        return transportDirection;
    }

    @Override
    public String toString() {
        return "TpInformation[" + transportId + ", " + transportDirection + "]";
    }
}
