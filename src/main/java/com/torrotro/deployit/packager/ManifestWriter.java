package com.torrotro.deployit.packager;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collection;
import java.util.Map;

/**
 * A streaming manifest writer. A CI written while a property of another CI is open is nested in that property;
 * toString gives the manifest text once endManifest was called.
 */
public interface ManifestWriter {

    String getManifestFileName();

    ManifestCiWriter writeVersion(Type type, String versionName, String appName);

    ManifestCiWriter writeCi(String name, Type type);

    ManifestCiWriter writeCi(String name, Type type, String file);

    void endManifest();

    interface ManifestCiWriter {
        void property(String name);

        void writeAsStringValue(String value);

        void writeStringCollectionProperty(Collection<String> values);

        void writeCiReferenceProperty(String ref);

        void writeCiReferenceCollectionProperty(Collection<String> refs);

        void writeMapStringStringProperty(Map<String, String> map);

        void endProperty();

        void endCi();
    }
}
