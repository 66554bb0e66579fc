/*
 * Parses a jar manifest into the application name, the version and one entry per named section.
 * readFromFile opens the file through TrueZIP, so the path may lie inside an archive. The
 * constructor rejects a manifest that lacks either main attribute.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.io.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.service.importer.ImporterException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A package's META-INF/MANIFEST.MF: the main section names the application (CI-Application) and its version
 * (CI-Version); every named section is a {@link ManifestEntry} describing one configuration item.
 */
public class DeployitJarManifest {
    static final String APPLICATION_ATTRIBUTE_NAME = ManifestEntry.CI + "Application";
    static final String VERSION_ATTRIBUTE_NAME = ManifestEntry.CI + "Version";

    private final String applicationName;
    private final String applicationVersion;
    /**
     * Entries follow the iteration order of Manifest.getEntries(). A second section with the same
     * entry name replaces the first but keeps its place.
     */
    private final Map<String, ManifestEntry> entries = new LinkedHashMap<String, ManifestEntry>();

    private DeployitJarManifest(String source, Manifest manifest) {
        Attributes main = manifest.getMainAttributes();
        // Both main attributes are checked before any section is parsed, so a manifest without
        // them fails at once.
        applicationName = required(main, APPLICATION_ATTRIBUTE_NAME, source);
        applicationVersion = required(main, VERSION_ATTRIBUTE_NAME, source);
        for (Map.Entry<String, Attributes> section : manifest.getEntries().entrySet()) {
            ManifestEntry entry = new ManifestEntry(section.getKey(), section.getValue());
            entries.put(entry.getName(), entry);
        }
    }

    private static String required(Attributes attributes, String name, String source) {
        String value = attributes.getValue(name);
        // An absent attribute (null) and a whitespace-only value both count as missing; "  1.0 "
        // is accepted and stored as "1.0".
        if (Strings.isBlank(value)) {
            throw new ImporterException("Missing or empty required attribute '%s' in %s", name, source);
        }
        return value.trim();
    }

    public static DeployitJarManifest readFromFile(TFile file) {
        try {
            InputStream in = new TFileInputStream(file);
            try {
                // The file path becomes the source named in the error messages from required.
                return new DeployitJarManifest(file.getPath(), new Manifest(in));
            } finally {
                // The stream is closed quietly whether parsing succeeds or throws, so a close
                // failure cannot hide the real error.
                Closeables.closeQuietly(in);
            }
        } catch (IOException e) {
            // Only I/O failures are wrapped here; the ImporterException for a missing attribute
            // passes through unchanged.
            throw new ImporterException(e, "Could not read manifest %s", file);
        }
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public Collection<ManifestEntry> getEntries() {
        return entries.values();
    }

    /**
     * @return the entry of that name, or null when the manifest has none.
     */
    public ManifestEntry getEntry(String name) {
        return entries.get(name);
    }
}
