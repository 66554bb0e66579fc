package com.torrotro.deployit.service.validation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Checks configuration items against their type: every required property must have a value (a non-blank string, a
 * non-empty collection or map).
 */
public class Validator {

    /**
     * @param ci       the item to check.
     * @param newItems the items created together with it.
     * @return a message per failure; empty when the item is valid.
     */
    public List<ValidationMessage> validate(ConfigurationItem ci, List<ConfigurationItem> newItems) {
        List<ValidationMessage> messages = Lists.newArrayList();
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isRequired() && isEmpty(pd.get(ci))) {
                messages.add(new ValidationMessage(ci.getId(), pd.getName(), "Value is required"));
            }
        }
        return messages;
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty()) || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }
}
