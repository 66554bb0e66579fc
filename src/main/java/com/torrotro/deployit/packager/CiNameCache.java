package com.torrotro.deployit.packager;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The names under which the CIs of a package appear in its manifest: the version, its application and every
 * CI contained in the version are known by their names, any other CI by its repository id (so the importer finds
 * it in its repository). CIs are told apart by id, so a reference read as another instance gets the same name.
 */
public class CiNameCache {

    private final Map<String, String> names = new HashMap<String, String>();

    public void scan(Version version) {
        names.clear();
        names.put(version.getApplication().getId(), version.getApplication().getName());
        scanContained(version);
    }

    private void scanContained(ConfigurationItem ci) {
        names.put(ci.getId(), ci.getName());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment() && (pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI)) {
                Collection<?> children = (Collection<?>) pd.get(ci);
                if (children != null) {
                    for (Object child : children) {
                        scanContained((ConfigurationItem) child);
                    }
                }
            }
        }
    }

    public String lookup(ConfigurationItem ci) {
        String name = names.get(ci.getId());
        return name != null ? name : ci.getId();
    }

    /**
     * The path inside the package of an artifact's file.
     */
    public static String filePath(String ciName, String fileName) {
        return ciName + "/" + fileName;
    }
}
