package com.garravan.irt.devops.transport.pro;

import org.springframework.stereotype.Component;

/**
 * Transport of PI configuration scenarios together with PI Integration Directory objects. Only injected by the PI transport service base so far; no caller uses members yet.
 */
@Component
public class ConfigurationScenarioTransportService {
}
