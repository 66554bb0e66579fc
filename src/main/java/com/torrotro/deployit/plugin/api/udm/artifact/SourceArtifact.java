package com.torrotro.deployit.plugin.api.udm.artifact;

/** An artifact as it comes in a package: its file, or the URI to fetch it from, and its checksum. */
public interface SourceArtifact extends Artifact {
    String getChecksum();

    String getFileUri();
}
