package com.torrotro.deployit.server.api.importer;

/**
 * Reads one kind of package into configuration items. The same context is passed to every step of one import.
 */
public interface Importer {

    boolean canHandle(ImportSource source);

    PackageInfo preparePackage(ImportSource source, ImportingContext context);

    ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext context);

    void cleanUp(PackageInfo packageInfo, ImportingContext context);
}
