/*
 * Immutable, builder-made bundle of everything a composite landscape creation will persist. Each
 * list defaults to a new empty ArrayList when the builder is not given one, so consumers can
 * iterate without null checks.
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
 * Everything a composite landscape creation writes, prepared and validated by
 * CompositeLandscapeManager before anything is written.
 */
@Getter
@Builder
@ToString
public class CreateCompositeLandscapeCommand {

    /**
     * No default, so it is null unless set on the builder.
     */
    private final CompositeLandscape compositeLandscapeToCreate;
    @Builder.Default
    private final List<Tag> technicalTagsToCreate = new ArrayList<>();
    @Builder.Default
    private final List<TechnicalTagLink> technicalTagLinksToCreate = new ArrayList<>();
    @Builder.Default
    private final List<AddBinaryLandscapeLinkRequest> binaryLandscapeLinksToCreate = new ArrayList<>();
    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();
    /**
     * Application events published once everything is written.
     */
    @Builder.Default
    private final List<Object> eventsToSend = new ArrayList<>();
}
