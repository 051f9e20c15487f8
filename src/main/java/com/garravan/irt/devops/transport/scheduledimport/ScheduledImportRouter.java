/*
 * Camel route that calls importScheduledTransports on the Spring bean named scheduledImportService
 * each time the source channel from ScheduledImportConstants fires.
 */
package com.garravan.irt.devops.transport.scheduledimport;

import com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Fires the scheduled import every five minutes.
 */
@Component
public class ScheduledImportRouter extends RouteBuilder {

    @Override
    public void configure() {
        from(ScheduledImportConstants.CoreRoutes.SCHEDULED_IMPORT_ROUTE.sourceChannel)
            .routeId(ScheduledImportConstants.CoreRoutes.SCHEDULED_IMPORT_ROUTE.routeId)
            .bean("scheduledImportService", "importScheduledTransports");
    }
}
