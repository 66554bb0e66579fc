/*
 * Parses the XML manifest entry of a package and exposes it through the ManifestReader interfaces
 * used by the driver. The root element supplies the application name and version as attributes
 * and, through versionReader, acts as the version CI itself; each nested element is a CI whose
 * element name is its type and whose child elements are its properties. Parsing happens once in
 * the constructor, so a missing or malformed manifest fails when the reader is created.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.deployit.util.TFiles;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlManifestReader implements ManifestReader {
    private Element element;

    public XmlManifestReader(ImportSource source) {
        File packageFile = source.getFile();
        this.element = readXmlManifest(packageFile);
    }

    private Element readXmlManifest(File packageFile) {
        // The manifest is read as an entry inside the package archive, named deployit-manifest.xml
        // at its root.
        TFile manifest = new TFile(packageFile, "deployit-manifest.xml");
        Element rootElement;
        try {
            TFileInputStream input = new TFileInputStream(manifest);
            try {
                SAXBuilder saxBuilder = new SAXBuilder();
                // The manifest comes from an uploaded package; external entities and DTDs are not loaded
                saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                rootElement = saxBuilder.build(input).getRootElement();
            } finally {
                // Closing the stream happens before the unmount in the outer finally, which needs
                // no open streams on the archive.
                Closeables.closeQuietly(input);
            }
        } catch (JDOMException e) {
            throw new ImporterException(e, "Could not read manifest file, invalid xml.");
        } catch (IOException e) {
            throw new ImporterException(e, "Could not read manifest");
        } finally {
            // Both the entry and the package are unmounted whether or not parsing succeeded, so no
            // archive state is kept between reading the manifest and importing.
            TFiles.umountQuietly(manifest);
            TFiles.umountQuietly(new TFile(packageFile));
        }
        return rootElement;
    }

    @Override
    public void readPackageData(PackageInfo packageInfo, ImportingContext context) {
        // Application and version attributes must both be present and non-blank; the package file
        // name goes into the message to identify which upload failed.
        check(!Strings.isBlank(element.getAttributeValue("application")),
                "Missing or empty required attribute 'application' in XML Manifest for [%s]",
                packageInfo.getSource().getFile().getName());
        check(!Strings.isBlank(element.getAttributeValue("version")),
                "Missing or empty required attribute 'version' in XML Manifest for [%s]",
                packageInfo.getSource().getFile().getName());
        packageInfo.setApplicationName(element.getAttributeValue("application"));
        packageInfo.setApplicationVersion(element.getAttributeValue("version"));
    }

    private static void check(boolean condition, String template, Object... args) {
        if(!condition) {
            throw new ImporterException(template, args);
        }
    }

    @Override
    public ManifestCiReader versionReader() {
        return new XmlManifestCiReader(element);
    }

    public static class XmlManifestCiReader implements ManifestCiReader {
        private Element element;

        public XmlManifestCiReader(Element element) {
            this.element = element;
        }

        @Override
        public Type type() {
            // The element name is taken as the type name, for example a udm.DeploymentPackage
            // element yields that type.
            return Type.valueOf(element.getName());
        }

        @Override
        public String name() {
            // The name is required because it becomes the last part of the CI id and the key under
            // which the driver registers the CI.
            if(Strings.isBlank(element.getAttributeValue("name"))) {
                throw new ImporterException("Missing or empty required attribute 'name' for CI '%s' in XML Manifest", element.getName());
            }
            return element.getAttributeValue("name");
        }

        @Override
        public String file() {
            return element.getAttributeValue("file");
        }

        @Override
        public boolean hasProperty(String name) {
            // True when at least one child has this name; the property readers then require
            // exactly one.
            return element.getChild(name) != null;
        }

        @Override
        public String propertyAsString(String name) {
            checkOneElement(name);
            return element.getChildTextTrim(name);
        }

        private void checkOneElement(String name) {
            // Two children with the same property name make the manifest ambiguous, so the import
            // is aborted rather than picking one.
            check(element.getChildren(name).size() == 1,
                    "More than 1 element named '%s' found for CI '%s[%s]' in XML Manifest",
                    name, element.getAttributeValue("name"), element.getName());
        }

        @Override
        public String propertyAsCiRef(String name) {
            checkOneElement(name);
            return element.getChild(name).getAttributeValue("ref");
        }

        @Override
        public List<String> propertyAsStringCollection(String name) {
            checkOneElement(name);
            List<String> strings = Lists.newArrayList();
            // Each value child contributes its trimmed text, in document order; other children are
            // ignored.
            for(Element value: element.getChild(name).getChildren("value")) {
                strings.add(value.getTextTrim());
            }
            return strings;
        }

        @Override
        public List<String> propertyAsCiRefCollection(String name) {
            checkOneElement(name);
            List<String> refs = Lists.newArrayList();
            // Only ci children count; each contributes its ref attribute, which the driver later
            // resolves by name.
            for(Element ci: element.getChild(name).getChildren("ci")) {
                refs.add(ci.getAttributeValue("ref"));
            }
            return refs;
        }

        @Override
        public Map<String, String> propertyAsMapStringString(String name) {
            checkOneElement(name);
            HashMap<String, String> map = Maps.newHashMap();
            for(Element entry : element.getChild(name).getChildren("entry")) {
                // Each entry child maps its key attribute to its trimmed text; a repeated key
                // keeps the last entry's text.
                map.put(entry.getAttributeValue("key"), entry.getTextTrim());
            }
            return map;
        }

        @Override
        public List<ManifestCiReader> propertyAsNestedCis(String name) {
            checkOneElement(name);
            // Every child element of the property, whatever its name, is taken as one nested CI.
            List<Element> children = element.getChild(name).getChildren();
            // Lists.transform returns a lazy view, so the result is copied into a new list and
            // each wrapper is created once.
            return Lists.newArrayList(Lists.transform(children, new Function<Element, ManifestCiReader>() {
                @Override
                public ManifestCiReader apply(Element input) {
                    return new XmlManifestCiReader(input);
                }
            }));
        }
    }
}
