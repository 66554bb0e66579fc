package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.xldeploy.packager.io.StreamerFactory;
import com.torrotro.xldeploy.packager.placeholders.SourceArtifactScanner;
import com.typesafe.config.ConfigFactory;

import scala.Option;

/**
 * Finds the {{placeholders}} in an artifact; the scanning itself is the packager's {@link SourceArtifactScanner}.
 */
public class MustachePlaceholderScanner {
    private final SourceArtifactScanner scanner = new SourceArtifactScanner(StreamerFactory.forConfig(ConfigFactory.defaultReference()));

    public void scan(SourceArtifact artifact) {
        scanner.enrichArtifact(artifact, Option.empty());
    }
}
