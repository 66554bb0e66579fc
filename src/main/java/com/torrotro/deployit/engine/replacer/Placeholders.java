package com.torrotro.deployit.engine.replacer;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

/**
 * Placeholder handling of artifacts.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /**
     * Scans the artifact's file with the scanner and stores the placeholders found (and the file's checksum) on it.
     */
    public static void scanPlaceholders(SourceArtifact artifact, MustachePlaceholderScanner scanner) {
        scanner.scan(artifact);
    }
}
