/*
 * Reads the CI- attributes of one named manifest section, where a property is found by its name or
 * any of its aliases. Single values come from getValue, the CI's type from CI-Type and its
 * explicit name from CI-Name. getMap gathers keys of the form CI-property-key into a map, and
 * getStrings gathers the values of CI-property and of keys starting with CI-property-EntryValue,
 * ordered by key. Prefix matching in both ignores letter case.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.service.importer.ImporterException;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * Wrapper for a list of properties in a manifest of the form CI-...=...
 */
public class ManifestEntry {
    final static String CI = "CI-";
    final static String TYPE_ATTRIBUTE_NAME = CI + "Type";
    final static String NAME_ATTRIBUTE_NAME = CI + "Name";
    private final String name;
    private final Attributes attributes;

    public ManifestEntry(String name, Attributes attributes) {
        this.name = name.trim();
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    /**
     * Tries CI-<name> for the property's name and each alias and returns the first one present;
     * Attributes.Name compares names case-insensitively. If none exists the result is null, which
     * fillAttributes uses to skip a CI reference.
     */
    public String getValue(final PropertyDescriptor pd) {
        for (String s : getPossibleNames(pd)) {
            if(attributes.containsKey(new Attributes.Name(CI + s))) {
                return attributes.getValue(CI + s);
            }
        }
        return null;
    }

    private static Set<String> getPossibleNames(final PropertyDescriptor pd) {
        return Sets.union(Sets.newHashSet(pd.getName()), pd.getAliases()).immutableCopy();
    }

    /**
     * Reads an attribute by its full name; unlike the descriptor-based getter, no CI- prefix is
     * added.
     */
    public String getValue(String name) {
        return attributes.getValue(name);
    }

    /**
     * A missing CI-Type never yields null; it throws an ImporterException naming the entry.
     */
    public Type getType() {
        String type = attributes.getValue(TYPE_ATTRIBUTE_NAME);
        if (type != null) {
            return Type.valueOf(type);
        }
        throw new ImporterException("Could not import Name: %s because of missing %s entry in MANIFEST.MF", name, TYPE_ATTRIBUTE_NAME);
    }

    public String getCiName() {
        return attributes.getValue(NAME_ATTRIBUTE_NAME);
    }

    /**
     * Collects every attribute whose key starts with CI-<name>- for the name or an alias, ignoring
     * case, and maps the rest of the key to the value. Cutting the original key by the prefix
     * length keeps that rest in its original case: for property envVars, "CI-envVars-HOME: /root"
     * yields HOME -> /root.
     */
    public Map<String, String> getMap(final PropertyDescriptor pd) {
        final Iterable<String> keyStart = Iterables.transform(getPossibleNames(pd), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return (CI + input + "-").toLowerCase();
            }
        });

        Map<String, String> map = Maps.newHashMap();
        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
            final String key = entry.getKey().toString();

            Optional<String> option = Iterables.tryFind(keyStart, new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    return key.toLowerCase().startsWith(input);
                }
            });

            if (option.isPresent()) {
                String mapKey = key.substring(option.get().length());
                String mapValue = (String) entry.getValue();
                map.put(mapKey, mapValue);
            }
        }
        return map;
    }

    /**
     * Returns the values of all keys CI-PropertyName or starting with CI-PropertyName-EntryValue, sorted by key.
     */
    public Collection<String> getStrings(final PropertyDescriptor pd) {

        // Keys starting with CI-<name>-EntryValue, for the name or any alias, count as entries;
        // both sides are compared in lower case and the key is trimmed first.
        final Set<String> startsWithPossibilities = Sets.newHashSet();
        startsWithPossibilities.addAll(Collections2.transform(getPossibleNames(pd), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return (CI + input + "-EntryValue").toLowerCase();
            }
        }));

        // A bare CI-<name> key also counts, so a single value needs no suffix.
        final Set<String> equalPossibilities = Sets.newHashSet();
        equalPossibilities.addAll(Collections2.transform(getPossibleNames(pd), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return (CI + input).toLowerCase();
            }
        }));

        Predicate<Object> is_collection_entry = new Predicate<Object>() {
            @Override
            public boolean apply(Object key) {
                String entryKey = key.toString().toLowerCase().trim();

                boolean foundStartsWith = false;
                for (String startsWithPossibility : startsWithPossibilities) {
                    foundStartsWith = foundStartsWith || entryKey.startsWith(startsWithPossibility);
                }

                return foundStartsWith || Iterables.any(equalPossibilities, Predicates.equalTo(entryKey));
            }
        };

        Map<Object, Object> filteredMap = Maps.filterKeys(attributes, is_collection_entry);

        // No matching key gives an empty list, which fillAttributes treats as nothing to set.
        if (filteredMap.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Sorting uses String.compareTo on the key text, so it is case-sensitive and character
            // by character: CI-deps-EntryValue10 sorts before CI-deps-EntryValue2.
            List<Object> sortedKeys = Ordering.from(new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o2) {
                    return o.toString().compareTo(o2.toString());
                }
            }).sortedCopy(filteredMap.keySet());

            // Returns a lazy view over the sorted keys in which each value is read from attributes
            // when accessed; fillAttributes copies it into a new set or list.
            return Lists.transform(sortedKeys, new Function<Object, String>() {
                @Override
                public String apply(final Object input) {
                    return attributes.get(input).toString();
                }
            });
        }
    }
}
