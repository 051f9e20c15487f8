/*
 * Reads partner directory content from the public API: partners, alternative partners, string
 * parameters and the metadata of binary parameters. The filter request objects build the OData
 * filter text, filterQuery encodes it and attaches it with the right separator, and readList maps
 * the result entries. Both parameter kinds come back as PartnerDirectoryParameter and are tagged
 * with their type after mapping, so lists of both kinds can be told apart once merged.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeQueryParam;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Partner Directory.
 * <ul>
 * <li>GET /api/v1/Partners  entries {Pid}</li>
 * <li>GET /api/v1/AlternativePartners[?$filter=(Agency eq 'a' and Scheme eq 's' and Id eq 'i') or Pid eq 'p']
 * entries {Agency, Scheme, Id, Pid, CreatedBy, CreatedTime, LastModifiedBy, LastModifiedTime}</li>
 * <li>GET /api/v1/StringParameters[?$filter=(Pid eq 'p' and Id eq 'i') or Pid eq 'p']
 * entries {Pid, Id, Value, CreatedTime, LastModifiedBy, LastModifiedTime}</li>
 * <li>GET /api/v1/BinaryParameters?$select=Pid,Id,ContentType,CreatedTime,LastModifiedBy,LastModifiedTime[&amp;$filter=...]</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class PartnerDirectoryClient {

    /**
     * The $select list leaves out the parameter value, so binary contents are not downloaded when
     * only the list is needed.
     */
    private static final String BINARY_PARAMETER_METADATA_SELECT = "Pid,Id,ContentType,CreatedTime,LastModifiedBy,LastModifiedTime";

    private final IntegrationRestClient integrationRestClient;

    /**
     * Takes no filter: all partner ids are read in one request.
     */
    public List<Partner> retrievePartners(RequestContext requestContext) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC, "/Partners"),
            Partner.class
        );
    }

    public List<AlternativePartner> retrieveAlternativePartners(RequestContext requestContext, AlternativePartnerFilterRequest filterRequest) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext, IntegrationApi.CPI_PUBLIC, "/AlternativePartners" + filterQuery("?", filterRequest.createAlternativePartnerKeyFilter())
            ),
            AlternativePartner.class
        );
    }

    public List<PartnerDirectoryParameter> retrieveStringParameters(RequestContext requestContext, PartnerDirectoryParameterFilterRequest filterRequest) {
        List<PartnerDirectoryParameter> parameters = IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext, IntegrationApi.CPI_PUBLIC, "/StringParameters" + filterQuery("?", filterRequest.createFilter())
            ),
            PartnerDirectoryParameter.class
        );
        // The entries carry no kind of their own, so the type is set after mapping.
        parameters.forEach(parameter -> parameter.setType(PartnerDirectoryParameter.Type.STRING_PARAMETER));
        return parameters;
    }

    /**
     * Binary parameters without their values.
     */
    public List<PartnerDirectoryParameter> retrieveBinaryParametersMetadata(RequestContext requestContext, PartnerDirectoryParameterFilterRequest filterRequest) {
        List<PartnerDirectoryParameter> parameters = IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                "/BinaryParameters?$select=" + encodeQueryParam(BINARY_PARAMETER_METADATA_SELECT) + filterQuery("&", filterRequest.createFilter())
            ),
            PartnerDirectoryParameter.class
        );
        parameters.forEach(parameter -> parameter.setType(PartnerDirectoryParameter.Type.BINARY_PARAMETER));
        return parameters;
    }

    /**
     * A null or empty filter gives an empty string, so no empty $filter is ever sent. For example,
     * separator ? and filter Pid eq 'p' give ?$filter= followed by the encoded text.
     */
    private static String filterQuery(String separator, String filter) {
        return StringUtils.isEmpty(filter) ? "" : separator + "$filter=" + encodeQueryParam(filter);
    }
}
