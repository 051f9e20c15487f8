/*
 * Lists an organization's certificates, fetches one by id within an organization, and inserts or
 * deletes by id; no update statement exists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Certificate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CertificateMapper {

    List<Certificate> getByOrganizationId(String organizationId);

    Certificate getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    int insert(Certificate certificate);

    int deleteById(String id);
}
