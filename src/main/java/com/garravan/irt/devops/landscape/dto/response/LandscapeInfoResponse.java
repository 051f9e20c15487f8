/*
 * Immutable, builder-made summary of a landscape: its id, name, items and whether it is composite.
 * isComposite stays false unless set.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.LandscapeItem;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class LandscapeInfoResponse implements Serializable {

    private String id;
    private String landscapeName;
    private List<LandscapeItem> landscapeItemList;
    private boolean isComposite;
}
