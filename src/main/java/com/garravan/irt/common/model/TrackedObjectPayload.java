/*
 * Entity tying one tracked object id to one payload id under a payload type; toString includes the
 * superclass fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TrackedObjectPayload extends AbstractEntity {
    private String trackedObjectId;
    private TrackedObjectPayloadType payloadType;
    private String payloadId;
}
