package com.torrotro.deployit.server.api.importer;

import java.io.File;

/**
 * Where a package to import comes from.
 */
public interface ImportSource {

    /**
     * @return the package file or folder to import.
     */
    File getFile();

    /**
     * Removes whatever this source created to offer its file.
     */
    void cleanUp();
}
