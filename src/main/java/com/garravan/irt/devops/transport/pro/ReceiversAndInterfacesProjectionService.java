package com.garravan.irt.devops.transport.pro;

import org.springframework.stereotype.Component;

/**
 * Projection of receivers and interfaces of PI integrated configurations onto target systems. Only injected by the PI transport service base so far; no caller uses members yet.
 */
@Component
public class ReceiversAndInterfacesProjectionService {
}
