/*
 * Base type for the tracked objects in this package: it stores identity, version, object type,
 * change author and date, read parameters and linked ids, and leaves getName to subclasses.
 * Equality and hash code use only id and swcId. As a result, two objects with equal ids but
 * different versions or types compare equal. Several accessors return neutral defaults (a null SWC
 * version, SWC name and namespace, and a fresh empty synchronize set), which subclasses override
 * when they carry that data.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(exclude = "linkedObjects")
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class ProObject implements Serializable {

    @EqualsAndHashCode.Include
    private String id;

    private String versionId;

    @EqualsAndHashCode.Include
    private String swcId;

    private TrackedObjectType objectType;

    private Date lastChangeDate;

    private String changeBy;

    private String readObjectParameters;

    private Set<String> linkedObjects;

    private Map<String, Object> additionalParameters;

    /**
     * Leaves swcId and additionalParameters null. Equality and getIdAndSwcId then see a null swcId
     * unless setSwcId is called later.
     */
    public ProObject(String id,
                     String versionId,
                     TrackedObjectType objectType,
                     Date lastChangeDate,
                     String changeBy,
                     String readObjectParameters,
                     Set<String> linkedObjects) {
        this.id = id;
        this.versionId = versionId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
    }

    public ProObject(String id,
                     String versionId,
                     String swcId,
                     TrackedObjectType objectType,
                     Date lastChangeDate,
                     String changeBy,
                     String readObjectParameters,
                     Set<String> linkedObjects) {
        this.id = id;
        this.versionId = versionId;
        this.swcId = swcId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
    }

    /**
     * Only this constructor sets additionalParameters. A null map passed here is still replaced
     * lazily by getAdditionalParameters.
     */
    public ProObject(String id,
                     String versionId,
                     String swcId,
                     TrackedObjectType objectType,
                     Date lastChangeDate,
                     String changeBy,
                     String readObjectParameters,
                     Set<String> linkedObjects,
                     Map<String, Object> additionalParameters) {
        this.id = id;
        this.versionId = versionId;
        this.swcId = swcId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
        this.additionalParameters = additionalParameters;
    }

    public abstract String getName();

    /**
     * Looks up the registry from the object type through TrackedObjectType on every call, so it
     * follows any later setObjectType.
     */
    public RegistryType getRegistryType() {
        return TrackedObjectType.getRegistryTypeByObjectType(objectType);
    }

    public String getSWCVersionId() {
        return null;
    }

    public String getSWCName() {
        return null;
    }

    public String getXmlNamespace() {
        return null;
    }

    /**
     * Requires a non-null objectType on this object; a null argument simply compares unequal.
     */
    public boolean is(TrackedObjectType objectType) {
        return this.objectType.equals(objectType);
    }

    // Unchecked cast; the caller is expected to know the concrete subtype
    public <T extends ProObject> T as(Class<T> subtype) {
        // Because of erasure the cast is not checked here. A wrong subtype surfaces as a
        // ClassCastException at the caller, where the result is assigned or used.
        return (T) this;
    }

    /**
     * Returns a new empty set on each call, so anything added to it is lost. Subclasses that hold
     * such a set override this through their Lombok getter.
     */
    public Set<ESRepositoryObject> getLinkedObjectsToSynchronize() {
        return new HashSet<>();
    }

    /**
     * Joins the parts with a pipe, and StringUtils.join writes null parts as empty strings. For
     * example, buildName("A", null, "B") yields "A||B".
     */
    protected String buildName(String... params) {
        return StringUtils.join(Arrays.asList(params), "|");
    }

    public ProObject getSelf() {
        return this;
    }

    /**
     * Creates the map on first access, so callers never receive null and can put entries into it
     * directly.
     */
    public Map<String, Object> getAdditionalParameters() {
        if (additionalParameters == null) {
            additionalParameters = new HashMap<>();
        }
        return additionalParameters;
    }

    /**
     * Combines id and swcId through IrtUtils.joinIds. After the seven-argument constructor, swcId
     * is still null at this point.
     */
    public String getIdAndSwcId() {
        return IrtUtils.joinIds(id, swcId);
    }
}
