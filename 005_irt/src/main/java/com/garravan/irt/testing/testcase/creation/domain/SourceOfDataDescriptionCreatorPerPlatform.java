/*
 * Holds one description formatter per Platform, each turning a SourceOfData and its Agent into a
 * string. insert is a plain put, so inserting the same platform twice replaces the earlier
 * formatter.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.EnumMap;
import java.util.function.BiFunction;

public class SourceOfDataDescriptionCreatorPerPlatform extends EnumMap<Platform, BiFunction<SourceOfData, Agent, String>> {

    public SourceOfDataDescriptionCreatorPerPlatform(Class<Platform> keyType) {
        super(keyType);
    }

    public void insert(Platform platform, BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreator) {
        put(platform, sourceOfDataDescriptionCreator);
    }
}
