package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _GetActiveProcessesResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getActiveProcessesResponse");
    private static final QName _GetProcessDescription_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDescription");
    private static final QName _GetProcessDescriptionResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDescriptionResponse");
    private static final QName _GetProcessDetails_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDetails");
    private static final QName _GetActiveProcesses_QNAME = new QName("http://api.facade.bpem.sap.com/", "getActiveProcesses");
    private static final QName _GetProcessDetailsResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDetailsResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.irt.pro.bpm.dto
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetActiveProcessesResponse }
     */
    public GetActiveProcessesResponse createGetActiveProcessesResponse() {
        return new GetActiveProcessesResponse();
    }

    /**
     * Create an instance of {@link GetProcessDetails }
     */
    public GetProcessDetails createGetProcessDetails() {
        // Plain creators build empty instances; every element is optional, so all fields start
        // null.
        return new GetProcessDetails();
    }

    /**
     * Create an instance of {@link GetActiveProcesses }
     */
    public GetActiveProcesses createGetActiveProcesses() {
        return new GetActiveProcesses();
    }

    /**
     * Create an instance of {@link GetProcessDetailsResponse }
     */
    public GetProcessDetailsResponse createGetProcessDetailsResponse() {
        return new GetProcessDetailsResponse();
    }

    /**
     * Create an instance of {@link AutomatedActivity }
     */
    public AutomatedActivity createAutomatedActivity() {
        return new AutomatedActivity();
    }

    /**
     * Create an instance of {@link ProcessInfo }
     */
    public ProcessInfo createProcessInfo() {
        return new ProcessInfo();
    }

    /**
     * Create an instance of {@link ProcessDetails }
     */
    public ProcessDetails createProcessDetails() {
        return new ProcessDetails();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetActiveProcessesResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getActiveProcessesResponse")
    public JAXBElement<GetActiveProcessesResponse> createGetActiveProcessesResponse(GetActiveProcessesResponse value) {
        // The null scope marks a global element; JAXBElement turns a null scope into GlobalScope.
        return new JAXBElement<GetActiveProcessesResponse>(_GetActiveProcessesResponse_QNAME, GetActiveProcessesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProcessDetails }{@code >}}
     */
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getProcessDetails")
    public JAXBElement<GetProcessDetails> createGetProcessDetails(GetProcessDetails value) {
        // The value is wrapped as is; a null value yields a wrapper whose isNil() is true.
        return new JAXBElement<GetProcessDetails>(_GetProcessDetails_QNAME, GetProcessDetails.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetActiveProcesses }{@code >}}
     */
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getActiveProcesses")
    public JAXBElement<GetActiveProcesses> createGetActiveProcesses(GetActiveProcesses value) {
        // BpmClient uses this to wrap outgoing requests; the QName becomes the body element name.
        return new JAXBElement<GetActiveProcesses>(_GetActiveProcesses_QNAME, GetActiveProcesses.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProcessDetailsResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getProcessDetailsResponse")
    public JAXBElement<GetProcessDetailsResponse> createGetProcessDetailsResponse(GetProcessDetailsResponse value) {
        // Response wrappers mirror the request ones, so a response element unmarshals into a typed
        // JAXBElement.
        return new JAXBElement<GetProcessDetailsResponse>(_GetProcessDetailsResponse_QNAME, GetProcessDetailsResponse.class, null, value);
    }

}
