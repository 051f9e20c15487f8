/*
 * Pairs a tracked object's new and old versions with the result of comparing them, plus related
 * package, resource, error and agreement data. The type starts as OBJECT_IS_NOT_UPDATED until a
 * caller sets it. The toString method reads name and type from whichever version is present.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ObjectVersionsPair {

    /**
     * The default holds for both constructors, so a pair counts as not updated until a caller
     * changes it.
     */
    private Type type = Type.OBJECT_IS_NOT_UPDATED;

    private TrackedObject newVersionObject;

    private TrackedObject oldVersionObject;

    private String externalPackageId;

    private ArtifactResources artifactResources;

    private String errorMessage;

    private TpmObjectMetadata cloudAgreementMetadata;

    /**
     * Only created and updated pairs belong here; the list from Arrays.asList is fixed-size but
     * its elements can still be replaced.
     */
    public final static List<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Arrays.asList(
        Type.OBJECT_IS_CREATED,
        Type.OBJECT_IS_UPDATED
    );

    public ObjectVersionsPair(TrackedObject newVersionObject, TrackedObject oldVersionObject) {
        this.newVersionObject = newVersionObject;
        this.oldVersionObject = oldVersionObject;
    }

    @Override
    public String toString() {
        // Falls back to the old version when the new one is null, as for a deleted object, so at
        // least one version must be non-null.
        String objectName = newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName();
        TrackedObjectType objectType = newVersionObject != null ? newVersionObject.getObjectType() : oldVersionObject.getObjectType();
        return "ObjectVersionsPair{" +
            "type=" + type +
            ", objectType=" + objectType +
            ", objectName=" + objectName +
            ", externalPackageId='" + externalPackageId + '\'' +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }

    public enum Type {
        OBJECT_IS_CREATED,
        OBJECT_IS_UPDATED,
        OBJECT_IS_NOT_UPDATED,
        OBJECT_IS_DELETED,

        UNDEFINED;
    }
}
