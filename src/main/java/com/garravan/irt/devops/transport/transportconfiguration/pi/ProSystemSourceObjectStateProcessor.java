package com.garravan.irt.devops.transport.transportconfiguration.pi;

import org.springframework.stereotype.Component;

/**
 * Source object state of PI System objects for transport configuration. Only injected by the PI transport service base so far; no caller uses members yet.
 */
@Component
public class ProSystemSourceObjectStateProcessor {
}
