package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;
import java.util.List;

/**
 * A CI property whose value is only known by the ids of the items it refers to; {@link #set(List)} fills it in once
 * those items are found.
 */
public class CiReference {
    private final ConfigurationItem ci;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, String id) {
        this(ci, property, Collections.singletonList(id));
    }

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, List<String> ids) {
        this.ci = ci;
        this.property = property;
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * Sets the property to the items found for the ids, in the order of the ids: the first one for a CI property, all
     * of them for a collection.
     */
    public void set(List<ConfigurationItem> cis) {
        property.set(ci, property.getKind() == PropertyKind.CI ? cis.get(0) : cis);
    }
}
