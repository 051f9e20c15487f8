/*
 * Compares a previous-system tracked object with its counterpart on the target for the import
 * validator. It returns null when there is no target object and 0 for equal versions. For
 * package-based types a difference gives the comparator's signed result; for partner directory and
 * security content objects it always gives 1.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparator;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiObjectVersionComparator {

    private final ObjectVersionComparatorFactory objectVersionComparatorFactory;
    /**
     * Created directly here rather than injected, so every instance of this service has its own
     * comparator.
     */
    private final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();

    /**
     * prevTrackedObject is only dereferenced when a target exists, and must then be non-null.
     */
    public Integer compareVersions(TrackedObject prevTrackedObject,
                                   TrackedObject targetTrackedObject) {
        if (targetTrackedObject == null) {
            return null;
        }
        // The type of the previous object chooses the path, and the factory supplies a comparator
        // for that type that can only test equality.
        if (TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(prevTrackedObject.getObjectType())) {
            ObjectVersionComparator objectVersionComparator =
                objectVersionComparatorFactory.initializeObjectVersionComparator(prevTrackedObject.getObjectType());
            boolean objectVersionsAreEqual = objectVersionComparator.checkIfVersionsAreEqual(
                prevTrackedObject,
                targetTrackedObject
            );
            if (objectVersionsAreEqual) {
                return 0;
            } else {
                // Only equality can be checked for these objects, so differing versions are reported as 1.
                return 1;
            }
        } else {
            // Other types compare version numbers, so the sign of the result carries order, not
            // just inequality.
            return versionNumberComparator.compare(prevTrackedObject.getVersion(), targetTrackedObject.getVersion());
        }
    }
}
