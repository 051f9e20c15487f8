/*
 * MyBatis mapper for SecurityContentCredential records, looked up by id, by one tracked object id
 * or by several.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.SecurityContentCredential;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SecurityContentCredentialMapper {

    SecurityContentCredential selectById(String id);

    /**
     * Single result, so two matching rows make MyBatis throw instead of picking one.
     */
    SecurityContentCredential selectByTrackedObjectId(String trackedObjectId);

    List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds);

    /**
     * Declared void, so callers get no affected-row count back.
     */
    void insert(SecurityContentCredential securityContentCredential);

    void deleteById(String id);
}
