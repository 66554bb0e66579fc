package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Copies configuration items.
 */
public class ConfigurationItemCloner {

    /** A new item of the same type and id whose properties hold the same values (the referenced items are shared). */
    public static ConfigurationItem cloneShallow(ConfigurationItem item) {
        Descriptor descriptor = item.getType().getDescriptor();
        ConfigurationItem clone = descriptor.newInstance(item.getId());
        for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
            property.set(clone, property.get(item));
        }
        return clone;
    }
}
