/*
 * Mutable holder pairing missing license items with requested tracked objects that were not
 * linked. Both lists stay null after the no-args constructor.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MissingObjectLicenseData {

    private List<MissingObjectLicenseItem> missingObjectLicenseItems;
    private List<TrackedObject> notLinkedRequestedObjects;
}
