package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Description of a configuration parameter that is used as part of iFlow distribution
 */
@Data
@NoArgsConstructor
public class CpiIFlowDistributionConfigurationParameterMetadata implements Serializable {

    /**
     * Technical name
     */
    private String parameterName;

    /**
     * All the parameters that come from the source system keep their data unchanged
     */
    private boolean inheritFromSource;

    /**
     * Parameter data type
     */
    private String dataType;

    /**
     * Parameter description
     */
    @EqualsAndHashCode.Exclude
    private String description;

    /**
     * Sets inheritFromSource to true, while the no-argument constructor leaves it false.
     * Description takes no part in equality, so entries that differ only in description compare
     * equal.
     */
    public CpiIFlowDistributionConfigurationParameterMetadata(String parameterName, String dataType, String description) {
        this.parameterName = parameterName;
        this.dataType = dataType;
        this.description = description;

        this.inheritFromSource = true;
    }
}
