/*
 * Keeps one generated UUID per organization in a property row and returns it on every call. The
 * first call, or a call that finds the stored value blank, creates the id and inserts or updates
 * the row. The batchMode flag is passed unchanged to every DAO call.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Supplies the id under which this application registers itself on PI/PO systems (for example when
 * activating message recording). The id is created once per organization and kept as a property.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebApplicationIdSupplier {

    static final String WEB_APPLICATION_ID_PROPERTY = "webApplicationId";

    private final PropertyDao propertyDao;

    /**
     * synchronized lets only one call on this bean run at a time, so two concurrent first calls in
     * this JVM cannot both generate and store different ids.
     */
    public synchronized String getWebApplicationId(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, WEB_APPLICATION_ID_PROPERTY, batchMode);
        // A stored but blank value is treated as missing and replaced with a new id.
        if (property != null && StringUtils.isNotBlank(property.getValue())) {
            return property.getValue();
        }
        String webApplicationId = UUID.randomUUID().toString();
        // With no row yet a new one is inserted; an existing row with a blank value is updated in
        // place, so no duplicate row is created.
        if (property == null) {
            property = new Property();
            property.setOrganizationId(organizationId);
            property.setKey(WEB_APPLICATION_ID_PROPERTY);
            property.setValue(webApplicationId);
            propertyDao.insert(property, batchMode);
        } else {
            property.setValue(webApplicationId);
            propertyDao.update(property, batchMode);
        }
        log.debug("Web application id {} was created for organization {}", webApplicationId, organizationId);
        return webApplicationId;
    }
}
