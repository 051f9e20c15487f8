/*
 * Plain Lombok request holder with two composite landscape ids. Nothing here checks that either id
 * is set before a caller uses them.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The PI composite landscape whose objects are migrated and the Integration Suite composite
 * landscape they are migrated to.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class GetMigrationOverviewRequest {

    private String migrationCompositeLandscapeId;
    private String targetCompositeLandscapeId;
}
