/*
 * Builds the Spring beans that talk to PI/PO systems. One TLS strategy and the on-premise
 * HttpClientsFactory feed every client. The Integration Directory clients also share one template
 * factory, which pairs a SAAJ message factory with the directory marshaller. Each directory client
 * gets its own new SpringWebServiceExtractor instances next to that shared factory, while the
 * alert and statistics clients are wired straight from the TLS strategy and HTTP factory. Spring
 * creates the TLS strategy and marshaller first, then the template factory, and then the clients.
 */
package com.garravan.irt.pro.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.impl.BusinessComponentClientImpl;
import com.garravan.integration.directory.impl.BusinessSystemClientImpl;
import com.garravan.integration.directory.impl.ChangeListClientImpl;
import com.garravan.integration.directory.impl.CommunicationChannelClientImpl;
import com.garravan.integration.directory.impl.ConfigurationScenarioClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfiguration750ClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfigurationClientImpl;
import com.garravan.integration.directory.impl.InterfaceDeterminationClientImpl;
import com.garravan.integration.directory.impl.ReceiverAgreementClientImpl;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.ProWebServiceTemplateFactories;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;
import com.garravan.irt.service.supporttool.integration.pi.AlertRetrieveClient;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

/**
 * Clients of the SAP PI/PO web services: the TLS settings of the connections to PI/PO systems, the
 * Integration Directory SOAP clients (one basic-auth template factory and JAXB marshaller over the
 * directory types shared by all of them), the alert retrieval client and the message statistics client.
 */
@Configuration
public class ProClientsConfiguration {

    /**
     * Scanned for JAXB-annotated classes. A directory type outside this package and its
     * sub-packages is unknown to the marshaller.
     */
    private static final String INTEGRATION_DIRECTORY_PACKAGE = "com.garravan.integration.directory.dto";

    /**
     * TLS of the connections to PI/PO systems: the JVM's default trust store and host name check
     * (javax.net.ssl.* system properties apply).
     */
    @Bean
    public TlsSocketStrategy tlsSocketStrategy() {
        // Created once. Because the class is a @Configuration, Spring hands this same strategy to
        // every bean below that asks for a TlsSocketStrategy.
        return DefaultClientTlsStrategy.createSystemDefault();
    }

    /**
     * Marshaller of the Integration Directory API types (namespaces http://sap.com/xi/BASIS and
     * http://sap.com/xi/BASIS/Global, the latter in the sub-package "global").
     */
    @Bean
    public Jaxb2Marshaller integrationDirectoryMarshaller() {
        // Returned as a bean, so the container runs the marshaller's afterPropertiesSet. That
        // scans the package and builds the JAXB context at startup, so a bad annotation fails the
        // application context rather than a later call.
        Jaxb2Marshaller jaxb2Marshaller = new Jaxb2Marshaller();
        jaxb2Marshaller.setPackagesToScan(INTEGRATION_DIRECTORY_PACKAGE);
        return jaxb2Marshaller;
    }

    /**
     * Parameters are resolved by type. The name integrationDirectoryMarshaller also matches the
     * bean method above, which Spring falls back on if several Jaxb2Marshaller beans exist. The
     * qualifier picks the on-premise HttpClientsFactory among the beans of that type.
     */
    @Bean
    public BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory(
        Jaxb2Marshaller integrationDirectoryMarshaller,
        TlsSocketStrategy tlsSocketStrategy,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        // Created with new rather than as a bean, so the container never initializes it.
        SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
        // Initializes the underlying SAAJ MessageFactory by hand. Without this call, the factory
        // has no message factory when the first SOAP message is created.
        messageFactory.afterPropertiesSet();
        // This single instance is shared by every Integration Directory client below, so they all
        // send with the same message factory, marshaller, TLS and HTTP settings.
        return new BasicAuthWebServiceTemplateFactory(messageFactory, integrationDirectoryMarshaller, tlsSocketStrategy, httpClientsFactory, false);
    }

    @Bean
    public IntegratedConfigurationClient integratedConfigurationClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        // New extractors are made for each client and none are shared. Their number follows the
        // constructor: four here, three for communication channels and interface determinations,
        // two for change lists.
        return new IntegratedConfigurationClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public IntegratedConfiguration750Client integratedConfiguration750Client(
        BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory,
        TlsSocketStrategy tlsSocketStrategy,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        // Unlike the other directory clients, this one also receives the TLS strategy and the HTTP
        // clients factory directly, next to the shared template factory.
        return new IntegratedConfiguration750ClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory,
            tlsSocketStrategy,
            httpClientsFactory
        );
    }

    @Bean
    public CommunicationChannelClient communicationChannelClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new CommunicationChannelClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public ChangeListClient changeListClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new ChangeListClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public ReceiverAgreementClient receiverAgreementClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new ReceiverAgreementClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public BusinessSystemClient businessSystemClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new BusinessSystemClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public BusinessComponentClient businessComponentClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new BusinessComponentClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public ConfigurationScenarioClient configurationScenarioClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new ConfigurationScenarioClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    @Bean
    public InterfaceDeterminationClient interfaceDeterminationClient(BasicAuthWebServiceTemplateFactory integrationDirectoryWebServiceTemplateFactory) {
        return new InterfaceDeterminationClientImpl(
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            new SpringWebServiceExtractor<>(),
            integrationDirectoryWebServiceTemplateFactory
        );
    }

    /**
     * Client of the PI/PO alert retrieval web service (AlertRetrieveAPI_Service) used by the
     * support tool.
     */
    @Bean
    public AlertRetrieveClient alertRetrieveClient(
        TlsSocketStrategy tlsSocketStrategy,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        // Does not use the shared directory template factory or marshaller. Its own factory is
        // made by ProWebServiceTemplateFactories.create from the HTTP factory, the TLS strategy
        // and the two package names.
        return new AlertRetrieveClient(ProWebServiceTemplateFactories.create(
            httpClientsFactory,
            tlsSocketStrategy,
            "com.garravan.irt.service.supporttool.integration.pi.alerting",
            "com.garravan.irt.service.supporttool.integration.pi.global"
        ));
    }

    /**
     * Client of the PI/PO message statistics overview servlet.
     */
    @Bean
    public MessageStatisticsQueryClient messageStatisticsQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        // Takes the HTTP factory and TLS strategy directly; no template factory or marshaller from
        // this class is involved.
        return new MessageStatisticsQueryClient(httpClientsFactory, tlsSocketStrategy);
    }
}
