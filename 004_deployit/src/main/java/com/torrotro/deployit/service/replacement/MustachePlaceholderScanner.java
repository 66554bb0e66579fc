package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

/**
 * Finds the {{placeholders}} in an artifact; the scanning itself is the packager's SourceArtifactScanner.
 */
public class MustachePlaceholderScanner {

    public void scan(SourceArtifact artifact) {
        // hands on to SourceArtifactScanner.enrichArtifact once the packager's scanner is in the build
    }
}
