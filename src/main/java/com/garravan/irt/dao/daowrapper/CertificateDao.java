/*
 * Lists, reads, inserts and deletes organization certificates through CertificateMapper. None of
 * its methods takes a batchMode flag: each asks getMapperWithCurrentContext() with no argument for
 * its mapper, even though the constructor still passes both the default and the batch mapper to
 * AbstractDao.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.dao.CertificateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Certificates (PEM text) of the organizations.
 */
@Component
@DaoComponent
public class CertificateDao extends AbstractDao<CertificateMapper> {

    public CertificateDao(
        CertificateMapper mapper,
        @Qualifier("batchCertificateMapper") CertificateMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Certificate> getByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getByOrganizationId(organizationId);
    }

    public Certificate getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(Certificate certificate) {
        return getMapperWithCurrentContext().insert(certificate);
    }

    public int deleteById(String id) {
        // Deletes by id alone, without the organization id that getByIdAndOrganizationId takes, so
        // any check that the certificate belongs to the caller's organization must happen before
        // this call.
        return getMapperWithCurrentContext().deleteById(id);
    }
}
