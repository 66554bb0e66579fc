package com.torrotro.deployit.server.api.importer;

import java.io.File;
import java.util.List;

/**
 * An importer that can list the packages it handles in a folder.
 */
public interface ListableImporter extends Importer {

    /**
     * @return the paths, relative to the directory, of the packages found in it.
     */
    List<String> list(File directory);
}
