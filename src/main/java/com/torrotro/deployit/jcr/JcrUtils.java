/*
 * Static helpers over JCR nodes that read properties as strings, ints and Joda dates, create
 * children on demand, and round-trip a String map through a multi-valued property. Absence is
 * handled per method: getProperty and getIntegerProperty throw when the property is missing, while
 * getOptionalProperty and getDate return null.
 */
package com.torrotro.deployit.jcr;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.joda.time.DateTime;

import com.google.common.collect.Maps;

/**
 * Small helpers for reading and writing JCR nodes. A map is stored as a multi-valued string property of
 * "key=value" entries.
 */
public class JcrUtils {

    /**
     * A one-argument action that may throw RepositoryException, as forEachNonJcrProperty needs.
     */
    public interface Callback<T> {
        void apply(T input) throws RepositoryException;
    }

    public static Node getOrCreateChild(Node parent, String name) throws RepositoryException {
        return parent.hasNode(name) ? parent.getNode(name) : parent.addNode(name);
    }

    public static String getProperty(Node node, String name) throws RepositoryException {
        return node.getProperty(name).getString();
    }

    public static String getOptionalProperty(Node node, String name) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : null;
    }

    public static int getIntegerProperty(Node node, String name) throws RepositoryException {
        // The stored long is narrowed by a plain cast, so values outside the int range wrap
        // around.
        return (int) node.getProperty(name).getLong();
    }

    public static DateTime getDate(Node node, String name) throws RepositoryException {
        // The property's Calendar is turned into a DateTime that keeps the Calendar's time zone.
        return node.hasProperty(name) ? new DateTime(node.getProperty(name).getDate()) : null;
    }

    public static Map<String, String> readMap(Property property) throws RepositoryException {
        Map<String, String> map = Maps.newHashMap();
        for (Value value : property.getValues()) {
            String entry = value.getString();
            // Splits at the first '=', so values may contain '=' but keys may not; "a=b=c" gives
            // key a and value b=c, and for a repeated key the later entry wins.
            int separator = entry.indexOf('=');
            map.put(entry.substring(0, separator), entry.substring(separator + 1));
        }
        return map;
    }

    public static void writeMap(Node node, String name, Map<String, String> map) throws RepositoryException {
        // Entries follow the map's iteration order and use the key=value form that readMap parses.
        String[] entries = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            entries[i++] = entry.getKey() + "=" + entry.getValue();
        }
        // Setting the property replaces any values stored under that name before.
        node.setProperty(name, entries);
    }

    public static void forEachNonJcrProperty(Node node, Callback<Property> callback) throws RepositoryException {
        for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            // Skips properties in the jcr namespace, such as jcr:primaryType, so the callback sees
            // only the application's own properties.
            if (!property.getName().startsWith("jcr:")) {
                callback.apply(property);
            }
        }
    }
}
