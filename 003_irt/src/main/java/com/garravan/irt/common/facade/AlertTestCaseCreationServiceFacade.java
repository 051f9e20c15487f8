/*
 * Contract that turns one alert and its ticket, within an agent context, into a list of test
 * cases.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

public interface AlertTestCaseCreationServiceFacade {

    List<TestCase> createFromAlert(Alert alert, Ticket alertTicket, String agentContextUrl);
}
