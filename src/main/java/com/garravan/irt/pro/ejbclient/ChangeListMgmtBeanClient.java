package com.garravan.irt.pro.ejbclient;

import org.springframework.stereotype.Component;

/**
 * Client of the change list management EJB of the PI/PO registries. It shares the JNDI access of
 * AbstractEjbClient with ObjectAccessBeanClient.
 */
@Component
public class ChangeListMgmtBeanClient extends AbstractEjbClient {
}
