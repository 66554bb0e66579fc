/*
 * Builds the manifest as a JDOM tree in memory, tracking the element being written on a stack.
 * writeVersion must come first: it creates the document and pushes the root; writeCi and property
 * each add a child under the top element and push it, endCi and endProperty pop it, and the value
 * writers fill the top element. Every XmlCiWriter shares that one stack, so calls must nest
 * strictly. toString renders the document with pretty formatting.
 */
package com.torrotro.deployit.packager.writers;

import com.torrotro.deployit.packager.ManifestWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes deployit-manifest.xml: the root element is named after the version's type and carries the version and
 * application; a CI is an element named after its type with a name (and file) attribute, each property a child
 * element holding its text, value, ci ref or entry key children, or the nested CIs.
 */
public class ManifestXmlWriter implements ManifestWriter {

    /**
     * The top element is where the next content goes; the root stays at the bottom until
     * endManifest.
     */
    private final Deque<Element> open = new ArrayDeque<Element>();
    private Document document;

    @Override
    public String getManifestFileName() {
        return "deployit-manifest.xml";
    }

    @Override
    public ManifestCiWriter writeVersion(Type type, String versionName, String appName) {
        // The type's string form becomes the element name, so JDOM rejects a type whose name is
        // not a valid XML name.
        Element root = new Element(type.toString());
        root.setAttribute("version", versionName);
        root.setAttribute("application", appName);
        document = new Document(root);
        open.push(root);
        return new XmlCiWriter();
    }

    @Override
    public ManifestCiWriter writeCi(String name, Type type) {
        Element ci = new Element(type.toString());
        ci.setAttribute("name", name);
        // Appends to whatever is open: the root for a top-level CI, or a property element for a
        // nested one.
        open.peek().addContent(ci);
        open.push(ci);
        return new XmlCiWriter();
    }

    @Override
    public ManifestCiWriter writeCi(String name, Type type, String file) {
        ManifestCiWriter ciWriter = writeCi(name, type);
        // After writeCi the new CI is on top, so the file attribute lands on it rather than on its
        // parent.
        open.peek().setAttribute("file", file);
        return ciWriter;
    }

    @Override
    public void endManifest() {
        // Only the stack is cleared; the document is kept so toString can still render it.
        open.clear();
    }

    @Override
    public String toString() {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
    }

    private class XmlCiWriter implements ManifestCiWriter {

        @Override
        public void property(String name) {
            Element property = new Element(name);
            open.peek().addContent(property);
            open.push(property);
        }

        @Override
        public void writeAsStringValue(String value) {
            // setText replaces any content the property element already has.
            open.peek().setText(value);
        }

        @Override
        public void writeStringCollectionProperty(Collection<String> values) {
            for (String value : values) {
                open.peek().addContent(new Element("value").setText(value));
            }
        }

        @Override
        public void writeCiReferenceProperty(String ref) {
            // A single reference becomes an attribute of the property element itself, e.g.
            // <container ref="x"/>.
            open.peek().setAttribute("ref", ref);
        }

        @Override
        public void writeCiReferenceCollectionProperty(Collection<String> refs) {
            for (String ref : refs) {
                // Each reference becomes its own ci child with a ref attribute.
                open.peek().addContent(new Element("ci").setAttribute("ref", ref));
            }
        }

        @Override
        public void writeMapStringStringProperty(Map<String, String> map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each map entry becomes an entry child holding the key as an attribute and the
                // value as its text.
                open.peek().addContent(new Element("entry").setAttribute("key", entry.getKey()).setText(entry.getValue()));
            }
        }

        @Override
        public void endProperty() {
            // Pops whatever is on top, so ends must come in the reverse order of the opens.
            open.pop();
        }

        @Override
        public void endCi() {
            // Pops the same shared stack as endProperty, so a CI can only end after all its
            // properties have ended.
            open.pop();
        }
    }
}
