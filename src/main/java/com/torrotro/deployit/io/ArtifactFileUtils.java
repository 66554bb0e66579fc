/*
 * Static helpers that check whether an artifact's file is present or can be resolved, and that
 * pass a source artifact's content to a placeholder scanner. canBeResolved and
 * hasRealOrResolvedFile both ask an ArtifactFile about its own state and otherwise only test for a
 * non-null file. handleArtifact combines hasRealOrResolvedFile with the fileUri so that exactly
 * one content source is required. It then either scans the attached file or resolves the URI,
 * streams it to the scanner and attaches a local file.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.placeholders.SourceArtifactScanner;
import com.torrotro.xldeploy.packager.placeholders.StreamFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class ArtifactFileUtils {

    private static Logger logger = LoggerFactory.getLogger(ArtifactFileUtils.class);

    /**
     * This method checks if the artifact can be resolved from a location to upload it.
     * For example: Download the file from a repository
     *
     * @return true if the artifact can be resolved with the configured resolvers
     */
    public static boolean canBeResolved(Artifact artifact) {
        // A null artifact yields false instead of throwing.
        if (artifact != null) {
            if (artifact.getFile() instanceof ArtifactFile) {
                return ((ArtifactFile) artifact.getFile()).isResolvable();
            } else {
                return artifact.getFile() != null;
            }
        }
        return false;
    }

    public static boolean hasRealOrResolvedFile(Artifact artifact) {
        // Requires a non-null artifact; an ArtifactFile counts here only once it is resolved, not
        // merely when it is resolvable.
        OverthereFile file = artifact.getFile();
        if (file instanceof ArtifactFile) {
            return ((ArtifactFile) file).isResolved();
        } else {
            return file != null;
        }
    }

    public static void handleArtifact(SourceArtifactScanner scanner, SourceArtifact artifact) {
        boolean hasFileUri = StringUtils.isNotBlank(artifact.getFileUri());
        boolean hasUploadedFile = ArtifactFileUtils.hasRealOrResolvedFile(artifact);
        // Together these checks demand exactly one source: a blank fileUri with no file fails
        // here, and both present fails the next check.
        Checks.checkTrue(hasFileUri || hasUploadedFile, "Artifacts need to have either a %s set or an uploaded file", "fileUri");
        Checks.checkTrue(!hasFileUri || !hasUploadedFile, "Artifacts must not have both a %s set and an uploaded file", "fileUri");
        if (hasUploadedFile) {
            // local file
            scanner.enrichArtifact(artifact, Option.empty());
        } else {
            // The stream closes before the resolved file, in reverse order of opening.
            try (final ResolvedArtifactFile resolvedArtifactFile = ArtifactResolverRegistry.resolve(artifact)) {
                try (final InputStream is = resolvedArtifactFile.openStream()) {
                    scanner.enrichArtifact(artifact, Option.apply(new StreamFile(resolvedArtifactFile.getFileName(), is)));
                    // Runs only after the scanner has read the stream, and points the artifact at
                    // the resolved file name as a local path.
                    artifact.setFile(LocalFile.valueOf(new File(resolvedArtifactFile.getFileName())));
                }
            } catch (IOException e) {
                // A failure to resolve or read fails the artifact's handling.
                logger.error(e.getMessage(), e);
                // Wraps the checked exception so callers need not declare IOException.
                throw new RuntimeIOException(e);
            }
        }
    }
}
