package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import org.springframework.stereotype.Component;

/**
 * Integration Directory change lists of PI transport processes. Only injected by the PI transport service base so far; no caller uses members yet.
 */
@Component
public class ChangeListManager {
}
