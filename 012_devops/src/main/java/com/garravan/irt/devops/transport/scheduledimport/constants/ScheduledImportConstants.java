/*
 * Holds the fixed message texts for scheduled imports and the definition of the timer route that
 * triggers them. Several messages are format templates: the validator fills them with a transport
 * or landscape name and the platform. The route bundles an id, an order number and a Quartz timer
 * source.
 */
package com.garravan.irt.devops.transport.scheduledimport.constants;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ScheduledImportConstants {
  public static final String TRANSPORT_NOT_POSSIBLE_TO_IMPORT_MSG = "Is not possible to import.";
  public static final String TRANSPORT_POSSIBLE_TO_ROLLBACK_MSG = "Is possible to rollback.";
  public static final String TRANSPORT_CONTAINS_NOT_IMPORTED_YET_ITEMS_MSG = "Contains items that are not in the status 'Not imported yet'.";
  /**
   * Takes two placeholders, filled by the validator with the technical transport id and then the
   * platform.
   */
  public static final String LANDSCAPE_NOT_SUPPORTED_ERROR_MSG = "Transport '%s' on '%s' platform is not eligible for scheduled imports. Check if references a composite landscape with Latest Version Workflow.";
  /**
   * Both placeholders here and in PI_NON_BINARY take the landscape name, then the platform.
   */
  public static final String LANDSCAPE_NOT_WITH_ITM_ERROR_MSG = "The landscape '%s' on '%s' platform does not use Integrated Transport Management.";
  public static final String PI_NON_BINARY = "The landscape '%s' on '%s' platform in not binary.";
  public static final String NOT_SUPPORTED_PLATFORM_ERROR_MSG = "Transport in on platform '%s' that is not supported.";
  public static final String COULD_NOT_RETRIEVE_TRANSPORTS_MSG = "Unable to retrieve transports eligible for scheduled imports.";

  public static class CoreRoutes {
    /**
     * The Quartz cron expression fires at second 0 of every fifth minute.
     */
    public static final Route SCHEDULED_IMPORT_ROUTE = Route.of(
        "scheduled-import/importSchedulerRoute",
        49,
        "quartz://scheduledImportTimer?cron=0 0/5 * * * ?"
    );
  }

  /**
   * Lombok generates Route.of(routeId, order, sourceChannel), with arguments in field declaration
   * order.
   */
  @AllArgsConstructor(staticName = "of")
  public static class Route {
    public final String routeId;
    public final int order;
    public final String sourceChannel;
  }
}
