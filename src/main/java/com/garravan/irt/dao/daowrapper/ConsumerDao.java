/*
 * Reads and maintains support tool consumers through ConsumerMapper, always using the mapper that
 * getMapperWithCurrentContext() returns when no batchMode is given. Lookups exist by id alone, by
 * id within an organization, and by organization. Insert, update and delete return the mapper's
 * int result unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Support tool consumers (targets of alert notifications).
 */
@Component
@DaoComponent
public class ConsumerDao extends AbstractDao<ConsumerMapper> {

    public ConsumerDao(
        ConsumerMapper mapper,
        @Qualifier("batchConsumerMapper") ConsumerMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Consumer getById(String id) {
        // Not scoped to an organization, unlike getByIdAndOrganizationId below, so it can return
        // another organization's consumer.
        return getMapperWithCurrentContext().getById(id);
    }

    /**
     * Null when the organization has no consumer with that id.
     */
    public Consumer getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<Consumer> getByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getByOrganizationId(organizationId);
    }

    public int insert(Consumer consumer) {
        return getMapperWithCurrentContext().insert(consumer);
    }

    public int update(Consumer consumer) {
        // Takes the whole Consumer; which row is changed is decided by the mapper from the
        // object's own fields.
        return getMapperWithCurrentContext().update(consumer);
    }

    public int deleteById(String id) {
        // Deletes by id only; any organization check must already have happened in the caller.
        return getMapperWithCurrentContext().deleteById(id);
    }
}
