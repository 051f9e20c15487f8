/*
 * Immutable, builder-made bundle of everything a composite landscape update will persist. Every
 * list defaults to a new empty ArrayList when the builder is not given one.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Everything a composite landscape update writes, prepared and validated by
 * CompositeLandscapeManager. Technical tags and object name mappings are rebuilt only when the
 * matching flag is set; otherwise the existing ones stay.
 */
@Getter
@Builder
@ToString
public class UpdateCompositeLandscapeCommand {

    private final CompositeLandscape compositeLandscapeToUpdate;
    /**
     * Both flags are primitive booleans, so they are false unless the builder sets them; in that
     * case the current tags and name mappings are kept.
     */
    private final boolean requiresTechnicalTagsReinitialization;
    private final boolean requiresObjectNameMappingReinitialization;
    /**
     * The new tags when they are rebuilt, otherwise the current tags of the landscape items.
     */
    @Builder.Default
    private final List<Tag> technicalTagsToCreate = new ArrayList<>();
    @Builder.Default
    private final List<TechnicalTagLink> technicalTagLinksToCreate = new ArrayList<>();
    @Builder.Default
    private final List<String> technicalTagIdsToDelete = new ArrayList<>();
    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> newObjectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();
    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();
}
