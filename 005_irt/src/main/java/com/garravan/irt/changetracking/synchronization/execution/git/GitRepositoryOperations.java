/*
 * Static helpers that prepare a Git working directory for tracked objects and keep it current.
 * They copy Spring resources into the directory and stage them, seed the template files and an
 * empty properties file, and replace a tracked object's files by unpacking its zipped bundle after
 * clearing the old files. They also append include/project lines to settings-irt.gradle, skipping
 * any line the file already holds. The only state they share is the files on disk and the Git
 * index, while addObjectToGitSynchronized runs a caller's callback under a Hazelcast lock keyed by
 * synchronizationId.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.map.IMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.core.io.Resource;
import org.zeroturnaround.zip.ZipUtil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

@Slf4j
public class GitRepositoryOperations {

    /**
     * Matches any character that a Windows file name cannot hold: < > : " \ | ? * and control
     * characters 0x00 to 0x1F. The backslash is in the set, so a zip entry that uses it as a
     * separator is rejected, while forward slashes pass.
     */
    private static final Pattern WINDOWS_RESERVED_FILE_NAME_CHARS = Pattern.compile("[<>:\"\\\\|?*\\x00-\\x1F]");

    public static void copyFileToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFileName)
        throws IOException, GitAPIException {

        Path newFilePath = Paths.get(directoryPath.toString(), newFileName);
        log.debug("newFilePath={}", newFilePath);
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException, so the old file
        // is removed first and the resource always replaces it.
        Files.deleteIfExists(newFilePath);
        try (InputStream resourceInputStream = resourceToCopy.getInputStream()) {
            Files.copy(resourceInputStream, newFilePath);
        }
        // The JGit file pattern is resolved against the repository's working tree, so newFileName
        // is expected to be relative to that root.
        git.add()
            .addFilepattern(newFileName)
            .call();
    }

    public static void copyFolderToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFolderName, Resource[] allResources)
        throws IOException, GitAPIException {

        String fullFilePath = resourceToCopy.getURL().getFile();
        log.debug("copyFolderToGitRepository: directoryPath={}, newFolderName={}", directoryPath.toString(), newFolderName);
        // A resource counts as a folder if its URL path ends in a separator or if another resource
        // in allResources lies beneath it. A folder is only created and not staged, because Git
        // does not track empty directories, while anything else is copied and staged under
        // newFolderName.
        if (fullFilePath.endsWith("/") || fullFilePath.endsWith("\\") || isDirectory(resourceToCopy, allResources)) {
            Path newFolderPath = Paths.get(directoryPath.toString(), newFolderName);
            log.debug("newFolderPath={}", newFolderPath);
            Files.createDirectories(newFolderPath);
        } else {
            copyFileToGitRepository(directoryPath, git, resourceToCopy, newFolderName);
        }
    }

    public static Path initializeGitFiles(Path directoryPath, Git git, String gradleIrtPropertiesFileName,
        Resource buildIrtTemplateGradleResource, Resource settingsIrtTemplateGradleResource, Resource gitignoreIrtTemplateResource)
        throws IOException, GitAPIException {

        String settingsIrtGradleFileName = "settings-irt.gradle";
        Path settingIrtGradleFilePath = Paths.get(directoryPath.toString(), settingsIrtGradleFileName);
        // Creates and stages an empty settings-irt.gradle only when none exists. The template copy
        // below then overwrites its content either way.
        if (!Files.exists(settingIrtGradleFilePath)) {
            Files.createFile(settingIrtGradleFilePath);
            git.add()
                .addFilepattern(settingsIrtGradleFileName)
                .call();
        }

        // Each copy deletes any existing file first, so these three files always end up with
        // exactly the template content and are staged again.
        copyFileToGitRepository(directoryPath, git, buildIrtTemplateGradleResource, "build-irt.gradle");
        copyFileToGitRepository(directoryPath, git, gitignoreIrtTemplateResource, ".gitignore-irt");
        copyFileToGitRepository(directoryPath, git, settingsIrtTemplateGradleResource, "settings-irt.gradle");

        Path gradleIrtPropertiesFilePath = Paths.get(directoryPath.toString(), gradleIrtPropertiesFileName);
        // Delete-then-create always leaves an empty, unstaged properties file, because createFile
        // alone would throw if the file existed. The returned path is what addProperties appends
        // to.
        Files.deleteIfExists(gradleIrtPropertiesFilePath);
        Files.createFile(gradleIrtPropertiesFilePath);

        return gradleIrtPropertiesFilePath;
    }

    public static void addObjectToGitSynchronized(HazelcastUtils.CallbackWithTheMapArgument<CttSynchronizationResult> callbackToProcess,
                                                  IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId) {
        // Uses synchronizationId as the lock key with a five-minute wait limit, and passes one
        // message for a lock timeout and another for an interruption.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            cttSynchronizationResultMap,
            synchronizationId,
            callbackToProcess,
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for cttSynchronizationResultMap key %s while doing addObjectToGitSynchronized. Time elapsed.", synchronizationId),
            String.format("Interrupted exception occurred while while doing addObjectToGitSynchronized. synchronizationId: %s.", synchronizationId)
        );
    }

    public static void addTrackedObjectToGitRepository(byte[] bundledModel, Set<String> ignoreFiles, String trackedObjectName,
                                                       Path trackedObjectDirectoryPath)
        throws IOException {
        Path pathToTrackedObjectZipArchive = Files.createTempFile(trackedObjectName, ".zip");
        File trackedObjectZipArchiveFile = pathToTrackedObjectZipArchive.toFile();
        try {
            FileUtils.writeByteArrayToFile(trackedObjectZipArchiveFile, bundledModel);
            // The archive is checked before anything is deleted, so a rejected bundle leaves the
            // existing tracked-object directory untouched.
            if (SystemUtils.IS_OS_WINDOWS) {
                validateZipEntryNamesForWindows(trackedObjectZipArchiveFile, trackedObjectName);
            }
            // Passing true lets the directory itself be removed when it ends up empty, and the
            // unpack below then writes the new bundle contents into trackedObjectDirectoryPath.
            deleteOldTrackedObjectFiles(ignoreFiles, trackedObjectDirectoryPath, true);
            ZipUtil.unpack(trackedObjectZipArchiveFile, trackedObjectDirectoryPath.toFile());
        } finally {
            // The temporary zip is removed on success and on every failure path, including a
            // validation exception.
            Files.deleteIfExists(pathToTrackedObjectZipArchive);
        }
    }

    public static void addProperties(Path gradleIrtPropertiesFilePath) throws IOException {
        StringBuilder jvmArgsBuilder = new StringBuilder("org.gradle.jvmargs=\n");

        // Appends the line with an empty value and no CREATE option. The file must therefore
        // already exist, as initializeGitFiles leaves it, or NoSuchFileException is thrown.
        Files.write(gradleIrtPropertiesFilePath, jvmArgsBuilder.toString().getBytes(), StandardOpenOption.APPEND);
    }

    public static void deleteOldTrackedObjectFiles(Set<String> ignoreFiles, Path trackedObjectDirectoryPath,
                                                   boolean deleteTrackedObjectDirectoryPath) throws IOException {
        List<Path> pathsToInclude = new ArrayList<>();
        for (String fileNameToExclude : ignoreFiles) {
            pathsToInclude.add(
                Paths.get(trackedObjectDirectoryPath.toString(), fileNameToExclude)
            );
        }

        // Creating the directory first keeps Files.walk from throwing NoSuchFileException on the
        // first synchronization.
        if (!Files.exists(trackedObjectDirectoryPath)) {
            Files.createDirectories(trackedObjectDirectoryPath);
        }
        List<Path> sourceFolderPaths;
        // The walk depth is 1, so it covers only the directory and its direct children. Reverse
        // order puts each child before the directory itself, so the root is checked last, after
        // its children may already be gone.
        try (Stream<Path> walkedPaths = Files.walk(trackedObjectDirectoryPath, 1)) {
            sourceFolderPaths = walkedPaths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : sourceFolderPaths) {
            // The root is deletable only when the flag is set, and every child is deletable by
            // default.
            boolean needToDelete = deleteTrackedObjectDirectoryPath || !trackedObjectDirectoryPath.equals(path);

            for (Path pathToInclude : pathsToInclude) {
                // A plain substring test: ignoring "build" also keeps "<dir>/build.gradle" and
                // "<dir>/build-old", because their path strings contain "<dir>/build". If
                // ignoreFiles is empty, nothing is kept.
                if (path.toString().contains(pathToInclude.toString())) {
                    needToDelete = false;
                    break;
                }
            }

            if (needToDelete) {
                // Only regular files and empty directories are deleted, so non-empty
                // subdirectories stay in place. File.list() returns null on an I/O error, and such
                // a directory is kept as well.
                if (!Files.isDirectory(path) || (path.toFile().list() != null
                    && path.toFile().list().length == 0)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    public static void updateSettingIrtGradleFile(Path gitRepositoryPath,
                                                  List<String> includeLines,
                                                  List<String> projectLines) throws IOException {
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }

        // Copies are used so the caller's lists are not changed when matched entries are set to
        // null.
        List<String> includeLineNew = new ArrayList<>(includeLines);
        List<String> projectLineNew = new ArrayList<>(projectLines);

        try (BufferedReader reader = Files.newBufferedReader(path, UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Matching is on exact line text. indexOf nulls only the first equal entry, so
                // each line in the file cancels at most one requested line.
                int index = includeLineNew.indexOf(currentLine);
                if (index > -1) {
                    includeLineNew.set(index, null);
                }

                index = projectLineNew.indexOf(currentLine);
                if (index > -1) {
                    projectLineNew.set(index, null);
                }
            }
        }

        // lines already present in the file are null and are not written again
        String newLines = IntStream.range(0, Math.min(includeLineNew.size(), projectLineNew.size()))
            .mapToObj(index -> {
                if (includeLineNew.get(index) == null) {
                    // When both lines of a pair are already present, the pair contributes an empty
                    // string, so nothing is appended for it.
                    return projectLineNew.get(index) == null ? "" : String.format("%s\n\n", projectLineNew.get(index));
                } else if (projectLineNew.get(index) == null) {
                    return String.format("%s\n\n", includeLineNew.get(index));
                } else {
                    return String.format("%s\n%s\n\n", includeLineNew.get(index), projectLineNew.get(index));
                }
            })
            .collect(joining());

        Files.write(path, newLines.getBytes(), StandardOpenOption.APPEND);
    }

    public static void updateSettingIrtGradleFile(Path gitRepositoryPath,
                                                  String includeLine,
                                                  String projectLine) throws IOException {
        boolean includeLineFound = false;
        boolean projectLineFound = false;
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }

        try (BufferedReader reader = Files.newBufferedReader(path, UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Because of the else-if, when includeLine and projectLine are the same text, a
                // matching file line only sets includeLineFound, and projectLine is appended
                // again.
                if (currentLine.equals(includeLine)) {
                    includeLineFound = true;
                } else if (currentLine.equals(projectLine)) {
                    projectLineFound = true;
                }
            }
        }

        if (!includeLineFound) {
            // The include line gets one newline and the project line gets a blank line after it,
            // which matches the layout the list overload writes.
            includeLine = String.format("%s\n", includeLine);
            Files.write(path, includeLine.getBytes(), StandardOpenOption.APPEND);
        }

        if (!projectLineFound) {
            projectLine = String.format("%s\n\n", projectLine);
            Files.write(path, projectLine.getBytes(), StandardOpenOption.APPEND);
        }
    }

    private static void validateZipEntryNamesForWindows(File zipFile, String trackedObjectName) {
        List<String> invalidEntries = new ArrayList<>();
        // Every entry is scanned rather than stopping at the first match, so the exception lists
        // all offending names at once.
        ZipUtil.iterate(zipFile, (in, entry) -> {
            if (WINDOWS_RESERVED_FILE_NAME_CHARS.matcher(entry.getName()).find()) {
                invalidEntries.add(entry.getName());
            }
        });
        if (!invalidEntries.isEmpty()) {
            throw new ApplicationException(String.format(
                "It's not possible to synchronize '%s' on Windows: the artifact contains file name(s) with characters that are not allowed "
                    + "by the Windows file system (one of < > : \" \\ | ? * or a control character). "
                    + "Invalid entries: %s", trackedObjectName, invalidEntries
            ));
        }
    }

    private static boolean isDirectory(Resource currentResource, Resource[] allResources) {
        try {
            String currentResourceUri = currentResource.getURI().toString();
            // The trailing slash makes the prefix test match only descendants. Example:
            // "file:/t/a" becomes "file:/t/a/", which matches "file:/t/a/b.txt" but not the
            // sibling "file:/t/ab.txt".
            if (!currentResourceUri.endsWith("/")) {
                currentResourceUri = currentResourceUri + "/";
            }
            log.debug("Checking directory status for resource: {}", currentResourceUri);
            for (Resource otherResource : allResources) {
                String otherResourceUri = otherResource.getURI().toString();
                // The resource itself is skipped by comparing against its unmodified URI.
                if (!otherResourceUri.equals(currentResource.getURI().toString()) &&
                        otherResourceUri.startsWith(currentResourceUri)) {
                    log.debug("otherResourceUri={}, currentResourceUri={}", otherResourceUri, currentResourceUri);
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            throw new ApplicationException(exception);
        }
    }

}
