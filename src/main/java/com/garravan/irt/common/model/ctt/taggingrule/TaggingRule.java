/*
 * Entity for a rule that tags objects of one type when an evaluator accepts the condition, on
 * chosen agents. Extra settings are stored as a JSON string and exposed as a lazily parsed
 * AdditionalData cache. Callers edit the parsed object and then call serializeAdditionalData to
 * write it back; setting the string drops the cache.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Attaches a tag to the objects of one type whose content meets a condition (evaluated by the
 * evaluator type), on the given agents and within the object scope.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TaggingRule extends AbstractEntity {

    private String organizationId;
    private String name;
    private String tagId;
    private TrackedObjectType objectType;
    private EvaluatorType evaluatorType;
    private String condition;
    /**
     * Passed to the evaluator's caller to choose which payload the condition runs on.
     */
    private boolean applyConditionToInternalPayload;
    private boolean outdated;
    private Date creationDate;
    private String createdBy;
    private String additionalData;

    /**
     * Left out of toString so agent details do not flood log lines.
     */
    @ToString.Exclude
    private List<Agent> agents = new ArrayList<>();

    /**
     * The cache is neither written to JSON nor Java-serialized, so the string stays the only
     * persisted form.
     */
    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Parses at most once until the string is replaced; readJson gets a supplier of an empty
     * AdditionalData as its fallback.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    /**
     * Dropping the cache first keeps the parsed view in step with the new string and discards
     * unsaved edits.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Goes through the getter, so a rule whose data was never parsed is parsed and written back.
     */
    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Starts non-null, so callers can read the scope without a null check.
         */
        private ObjectScopeCriteria objectScopeCriteria = new ObjectScopeCriteria();
    }
}
