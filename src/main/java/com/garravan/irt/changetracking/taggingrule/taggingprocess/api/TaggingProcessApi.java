/*
 * Entry point for starting a tagging process. TaggingProcessStarter implements it and hands the
 * work to Camel seda routes, so the call returns before any tagging is done.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;

/**
 * Starts a tagging process: optionally synchronizes the agents of the rules, then applies the
 * rules to their objects. The result is read by process id from TaggingProcessManager.
 */
public interface TaggingProcessApi {

    StartTaggingProcessResult tagObjects(TaggingRequest taggingRequest);
}
