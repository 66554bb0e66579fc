package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/** A deployable artifact whose file is a folder. */
@Metadata(virtual = true)
public class FolderArtifact extends DeployableArtifact {
}
