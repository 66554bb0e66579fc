package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.server.api.importer.ImportSource;

import java.io.File;
import java.util.List;

/**
 * A service for importing packages and application directly into the repository.
 */
public interface ImporterService {

    /**
     * Returns the directory configured for this service.
     *
     * @return the packages' directory.
     */
    File getImportablePackageDirectory();

    /**
     * Lists all packages available to import.
     *
     * @return A list of all packages found.
     */
    List<String> listPackages();

    /**
     * Imports a package from an external source.
     *
     * @param source the source providing the package to import.
     * @return the identifier of the imported application version.
     */
    String importPackage(ImportSource source);
}
