package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A deployable with a file: uploaded (file) or to be fetched (fileUri). The scanner fills its checksum and the
 * names of the placeholders found in it.
 */
@Metadata(virtual = true)
public class DeployableArtifact extends Deployable implements SourceArtifact {
    private OverthereFile file;

    @Property
    private String fileUri;

    @Property
    private String checksum;

    @Property
    private Set<String> placeholders = new LinkedHashSet<String>();

    @Override
    public OverthereFile getFile() {
        return file;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.file = file;
    }

    @Override
    public String getFileUri() {
        return fileUri;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }
}
