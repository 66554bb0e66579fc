/*
 * Utility methods that map each element of a set or list, or each value of a map, through a
 * caller's function into a new collection of the same kind, and one that turns rows of maps into a
 * String-to-String lookup.
 */
package com.torrotro.deployit.core.util;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Results go into a set, so ids whose items are equal collapse and the result can be smaller
     * than ids.
     */
    public static Set<ConfigurationItem> resolve(Set<Integer> ids, Function<? super Integer, ? extends ConfigurationItem> function) {
        return ids.stream().map(function).collect(Collectors.toSet());
    }

    /**
     * Keeps the list's order and duplicates, giving one item per id.
     */
    public static List<ConfigurationItem> resolve(List<Integer> ids, Function<? super Integer, ? extends ConfigurationItem> function) {
        return ids.stream().map(function).collect(Collectors.toList());
    }

    public static Map<String, String> toMap(List<Map<String, Object>> list, String keyField, String valueField) {
        // Collectors.toMap throws IllegalStateException when two rows share the same keyField value,
        // and NullPointerException when a valueField value is null; a non-String value fails the cast
        // with ClassCastException.
        return list.stream().collect(Collectors.toMap(m -> (String) m.get(keyField), m -> (String) m.get(valueField)));
    }

    /**
     * Like the set resolve, equal results merge into one element.
     */
    public static <S, T> Set<T> apply(Set<S> set, Function<? super S, T> function) {
        return set.stream().map(function).collect(Collectors.toSet());
    }

    public static <S, T> List<T> apply(List<S> list, Function<? super S, T> function) {
        return list.stream().map(function).collect(Collectors.toList());
    }

    /**
     * Source keys are already unique, so only a null function result makes Collectors.toMap throw
     * NullPointerException.
     */
    public static <S, T> Map<String, T> apply(Map<String, S> map, Function<? super S, T> function) {
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> function.apply(e.getValue())));
    }
}
