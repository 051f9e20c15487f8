/*
 * Checks that an agent's Git remote can be reached with its stored credentials, by listing the
 * remote's references through JGit without cloning. The stored password is decrypted first, and
 * the result is written into the test entry passed in by CpiConfigurationTester.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.util.cipher.GarravanCipher;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

@Slf4j
public class GitApiConnectionTester {

    /**
     * The constructor is private because the class only offers a static method.
     */
    private GitApiConnectionTester() {

    }

    /**
     * Only a GitAPIException from the remote call becomes an ERROR entry, whose text appends the
     * exception message to a fixed prefix; any other exception, including one from decryption,
     * leaves the method before the entry is marked finished.
     */
    protected static void testGitApiConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        String gitUsername = deserializedAdditionalData.getGitUsername();
        String gitPassword = deserializedAdditionalData.getGitPassword();
        String gitRemoteUrl = deserializedAdditionalData.getGitRemoteUrl();

        String decryptedPass = GarravanCipher.create().decrypt(gitPassword);

        final CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(gitUsername, decryptedPass);
        try {
            Git.lsRemoteRepository()
                .setCredentialsProvider(credentialsProvider)
                .setRemote(gitRemoteUrl)
                .call();
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            log.debug("Agent {} Configuration Test. Git API connection was successful.", agent);
        } catch (GitAPIException e) {
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setErrorMsg("Git API connection failed." + e.getMessage());
            log.debug("Agent {} Configuration Test. Git API connection failed. {}", agent, e.getStackTrace());
        }
        testEntry.setFinished(true);
    }
}
