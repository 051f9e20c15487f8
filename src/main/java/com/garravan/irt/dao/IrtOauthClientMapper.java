/*
 * Handles OAuth clients as IrtOauthClient and OauthClientDetails records, plus their access
 * tokens. Each has its own insert or delete, so creating a client takes two inserts and removing
 * one takes a delete by id and two deletes by client id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IrtOauthClientMapper {

    IrtOauthClient selectByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    IrtOauthClient selectByClientId(String clientId);

    /**
     * Unlike selectByClientId, which returns an IrtOauthClient, this returns the
     * OauthClientDetails record, named as including secrets.
     */
    OauthClientDetails selectDetailsWithSecretsByClientId(String clientId);

    List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria irtOauthClientSearchCriteria);

    int insert(IrtOauthClient irtOauthClient);

    int insertOauthClientDetails(OauthClientDetails oauthClientDetails);

    int deleteById(String id);

    int deleteOauthAccessTokenByClientId(String clientId);

    int deleteOauthClientDetailsByClientId(String clientId);
}
