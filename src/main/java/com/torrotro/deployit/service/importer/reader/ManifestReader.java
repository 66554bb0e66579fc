package com.torrotro.deployit.service.importer.reader;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;

import java.util.List;
import java.util.Map;

/**
 * Readers are responsible for reading deployment package manifest data.
 */
public interface ManifestReader {
    /**
     * Reads the deployment package data from a particular import source into the provided package info.
     *
     * @param packageInfo the package info object to adjust.
     * @param ctx an importing context to use.
     */
    void readPackageData(PackageInfo packageInfo, ImportingContext ctx);

    /**
     * Returns a reader to help construct a new version CI.
     */
    ManifestCiReader versionReader();

    /**
     * A wrapper for reading CI attributes based on a concrete CI manifest entry.
     */
    interface ManifestCiReader {
        /** Returns a type of the CI for the current entry. */
        Type type();

        /** Returns a Name of the CI as read from the manifest entry. */
        String name();

        /** Returns the file of the CI entry. */
        String file();

        /** Predicate indicating if such a property exists. */
        boolean hasProperty(String propertyName);

        /** Returns the CI property value. */
        String propertyAsString(String propertyName);

        /** Returns the CI property value as a CI ref. */
        String propertyAsCiRef(String propertyName);

        /** Returns the CI collection property values. */
        List<String> propertyAsStringCollection(String propertyName);

        /** Returns the CI collection property values as CI refs. */
        List<String> propertyAsCiRefCollection(String propertyName);

        /** Returns the CI map property values. */
        Map<String, String> propertyAsMapStringString(String propertyName);

        /** Returns the nested CIs for a particular collection property. */
        List<ManifestCiReader> propertyAsNestedCis(String propertyName);
    }
}
