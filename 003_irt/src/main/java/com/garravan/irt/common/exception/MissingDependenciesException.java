/*
 * Builds an application exception whose message is the given headline on one line, followed by
 * download-link text created from the agent context URL.
 */
package com.garravan.irt.common.exception;

import com.garravan.irt.common.utils.PiDependenciesChecker;

public class MissingDependenciesException extends ApplicationException {

    public MissingDependenciesException(String agentContextUrl, String headline) {
        super("""
            %s
            %s""".formatted(
            headline,
            PiDependenciesChecker.createMessageWithDownloadLinks(agentContextUrl)
        ));
    }

}
