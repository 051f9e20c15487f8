package com.garravan.irt.dao;

import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import org.apache.ibatis.annotations.Mapper;

/**
 * Mapper for managing TrackedObjectPayload entities.
 */
@Mapper
public interface TrackedObjectPayloadMapper {

	/**
	 * Selects a TrackedObjectPayload by linked object ID and payload type.
	 *
	 * @param trackedObjectId ID of the linked tracked object
	 * @param payloadType payload type
	 * @return found payload or null
	 */
	TrackedObjectPayload selectByTrackedObjectIdAndPayloadType(
		String trackedObjectId,
		TrackedObjectPayloadType payloadType
	);

	/**
	 * Inserts a new TrackedObjectPayload into the database.
	 *
	 * @param trackedObjectPayload entity to insert
	 */
	void insert(TrackedObjectPayload trackedObjectPayload);

	/**
	 * Updates an existing TrackedObjectPayload in the database.
	 *
	 * @param trackedObjectPayload entity to update
	 */
	void update(TrackedObjectPayload trackedObjectPayload);

}
