/*
 * Binds WSMessageFilterExt to the XML schema type WSMessageFilterExtImpl without adding fields, so
 * its content is the superclass's mapping.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.esiextserver;

import com.garravan.irt.pro.adaptermessagemonitor.ws.esiextdata.WSMessageFilterExt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Field access here covers only this class's own fields, and it declares none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WSMessageFilterExtImpl")
public class WSMessageFilterExtImpl extends WSMessageFilterExt {

}
