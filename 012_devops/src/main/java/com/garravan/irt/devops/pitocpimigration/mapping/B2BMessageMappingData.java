/*
 * Mutable settings for one B2B message mapping: before and after mapping switches, target element
 * name, namespace and prefix, and an indexed-elements string.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class B2BMessageMappingData {

    private boolean addBeforeMessageMapping;
    private String targetMessageElementName;
    private String targetMessageElementNamespace;
    private String targetMessageElementNamespacePrefix;
    private String indexedElementsWithFirstIndexDifference;
    private boolean addAfterMessageMapping;
}
