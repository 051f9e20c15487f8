/*
 * Mirrors synchronized CPI artifacts into an agent's Git repository.
 * pushNewVersionsToGitRepository runs as a synchronization step, collects the ids of created and
 * newly versioned objects from the agent's result in the Hazelcast map, and passes them on.
 * pushTrackedObjectsToGitRepository works in a fresh clone on every call: it seeds the Gradle
 * files when they are absent, writes each artifact, registers it in settings-irt.gradle, and makes
 * one commit and push covering all of them. The temporary clone is always deleted afterwards.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Camel bean step of the CTT synchronization (see CttSynchronizationPipeline): for an agent with
 * Git integration, the new versions of its CPI artifacts are written into its Git repository as
 * Gradle subprojects listed in settings-irt.gradle, then committed and pushed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsGitSynchronizationService {

    private static final String SETTINGS_IRT_GRADLE_FILE_NAME = "settings-irt.gradle";

    private final LicenseService licenseService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Pushes the objects created or changed by the synchronization, behind the Git integration
     * licence check.
     */
    public void pushNewVersionsToGitRepository(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        // Agents without Git integration return before the licence check, so they are never
        // affected by it.
        if (!agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            return;
        }
        licenseService.validateGitIntegrationLicenseEndDate(agent.getOrganizationId(), false);
        GitRepositoryOperations.addObjectToGitSynchronized(
            (synchronizationResult, synchronizationResultMap) ->
                pushTrackedObjectsToGitRepository(agent, synchronizationResult.getObjectsInfo().values().stream()
                    .flatMap(resultItem -> Stream.concat(resultItem.getCreatedObjectIds().stream(), resultItem.getNewVersionIds().stream()))
                    .toList()),
            hazelcastInstance.getMap("cttAgentSynchronizationResults"),
            synchronizationId
        );
    }

    /**
     * Clones the agent's remote into a temporary directory, unpacks the bundles of the given CPI
     * artifacts into it (one directory per artifact), and commits and pushes them when anything
     * changed. A new repository gets the IRT Gradle files first.
     */
    public void pushTrackedObjectsToGitRepository(Agent agent, List<String> trackedObjectIds) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // The stored Git password is decrypted here and used for both the clone and the push.
        CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(additionalData.getGitUsername(),
            GarravanCipher.create().decrypt(additionalData.getGitPassword()));
        // Declared outside the try so the finally block can delete the directory even if cloning
        // fails. It stays null when the temporary directory cannot be created.
        Path directoryPath = null;
        try {
            directoryPath = Files.createTempDirectory("irt-git-");
            try (Git git = Git.cloneRepository().setURI(additionalData.getGitRemoteUrl()).setDirectory(directoryPath.toFile())
                .setCredentialsProvider(credentialsProvider).call()) {
                // The presence of settings-irt.gradle marks a repository that is already prepared.
                // Otherwise the build, settings and ignore templates from the classpath and
                // gradle-irt.properties are added first.
                if (!Files.exists(directoryPath.resolve(SETTINGS_IRT_GRADLE_FILE_NAME))) {
                    GitRepositoryOperations.addProperties(GitRepositoryOperations.initializeGitFiles(directoryPath, git, "gradle-irt.properties",
                        new ClassPathResource("git/build-irt.gradle"), new ClassPathResource("git/settings-irt.gradle"),
                        new ClassPathResource("git/gitignore-irt")));
                }
                for (String trackedObjectId : trackedObjectIds) {
                    TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId);
                    // Objects whose type is not a CPI runtime artifact type are skipped and write
                    // nothing.
                    if (!TrackedObjectType.getCpiRuntimeArtifactTypes().contains(trackedObject.getObjectType())) {
                        continue;
                    }
                    String name = trackedObject.getName();
                    // The payload is read with the agent's organization id, and the artifact goes
                    // into a directory named after its technical name under the clone root.
                    GitRepositoryOperations.addTrackedObjectToGitRepository(blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(),
                        agent.getOrganizationId()).getDecompressedPayload(), Set.of(), name, directoryPath.resolve(name));
                    // For example, the name "Flow1" adds include 'Flow1' and
                    // project(':Flow1').projectDir = file('Flow1').
                    GitRepositoryOperations.updateSettingIrtGradleFile(directoryPath, String.format("include '%s'", name),
                        String.format("project(':%s').projectDir = file('%s')", name, name));
                }
                // A clean work tree means nothing differs from the remote, so there is no commit
                // or push; the finally block still removes the clone.
                if (git.status().call().isClean()) {
                    return;
                }
                // "." stages every change in the work tree, including any newly seeded Gradle
                // files, into a single commit.
                git.add().addFilepattern(".").call();
                git.commit().setMessage(String.format("IRT synchronization of %s", agent.getSystemId())).call();
                git.push().setCredentialsProvider(credentialsProvider).call();
                log.info("New versions of agent {} are pushed to {}", agent.getSystemId(), additionalData.getGitRemoteUrl());
            }
        } catch (IOException | GitAPIException ex) {
            // IO and Git failures are wrapped into one ApplicationException that names the agent's
            // system id, so the synchronization step sees a single exception type.
            throw new ApplicationException(String.format("Couldn't push tracked objects of agent %s to Git: %s", agent.getSystemId(), ex.getMessage()), ex);
        } finally {
            // deleteQuietly accepts null and swallows its own errors, so the cleanup never
            // replaces the exception being thrown.
            FileUtils.deleteQuietly(directoryPath == null ? null : directoryPath.toFile());
        }
    }
}
