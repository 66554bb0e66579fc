/*
 * A CI that carries a file, read and replaced through these two methods.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.overthere.OverthereFile;

public interface Artifact extends ConfigurationItem {
    OverthereFile getFile();

    void setFile(OverthereFile file);
}
