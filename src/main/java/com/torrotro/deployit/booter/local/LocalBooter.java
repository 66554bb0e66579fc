/*
 * Registers configuration-item descriptors in DescriptorRegistry: the built-in classes on the
 * first boot, then the types found in synthetic.xml files. boot collects the source URLs, and
 * readTypes parses each new one into a shared pending map keyed by type. registerInOrder then
 * builds the descriptors parent-first and registers them only once every pending type is built.
 * The static readSources set, guarded by boot being synchronized, records what was already read.
 * It is updated only after registration succeeds, so the sources of a failed boot are read again
 * on the next call.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.core.Directory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills the DescriptorRegistry: the built-in CI classes, then the types of every synthetic.xml on the classpath and
 * in the server's ext/ folder (the working directory's "ext", or the folder named by the system property
 * deployit.ext.dir). A file that was read before is not read again, so booting twice registers nothing twice.
 * <pre>
 * &lt;synthetic&gt;
 *   &lt;type type="prefix.Name" extends="udm.Deployed" virtual="false" deployable-type=".." container-type=".."&gt;
 *     &lt;property name=".." kind="string" default=".." required="false" password="false" hidden="false"
 *               as-containment="false" transient="false" referenced-type=".." aliases="a,b"/&gt;
 *   &lt;/type&gt;
 * &lt;/synthetic&gt;
 * </pre>
 * kind is a PropertyKind in any case (default string); a type whose super type is unknown is refused.
 */
public class LocalBooter {
    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);

    private static final List<Class<?>> BUILT_INS = Arrays.<Class<?>>asList(ConfigurationItem.class, BaseConfigurationItem.class,
            Application.class, Version.class, DeploymentPackage.class, Environment.class, Container.class, Deployable.class,
            Deployed.class, DeployedApplication.class, EmbeddedDeployable.class, EmbeddedDeployed.class, EmbeddedDeployedContainer.class,
            DeployableArtifact.class, Artifact.class, SourceArtifact.class, FolderArtifact.class, Parameters.class, Directory.class);

    /**
     * Holds source URLs as strings plus the "built-in" marker. An empty set is what tells boot
     * that the built-in classes are not registered yet.
     */
    private static final Set<String> readSources = new HashSet<String>();

    public static synchronized void boot() {
        if (readSources.isEmpty()) {
            for (Class<?> c : BUILT_INS) {
                DescriptorRegistry.register(new Descriptor(c));
            }
            // The marker keeps the set non-empty even when no synthetic.xml exists, so the
            // built-ins are registered at most once.
            readSources.add("built-in");
        }
        List<URL> sources = new ArrayList<URL>();
        try {
            // Classpath files come first and the ext file last, so pending keeps that order, and
            // the build passes visit types in it.
            sources.addAll(Collections.list(Thread.currentThread().getContextClassLoader().getResources("synthetic.xml")));
            File ext = new File(new File(System.getProperty("deployit.ext.dir", "ext")), "synthetic.xml");
            if (ext.isFile()) {
                // The canonical path makes the same file, reached through different relative
                // paths, yield one URL string, so it is read once.
                sources.add(ext.getCanonicalFile().toURI().toURL());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the synthetic.xml files", e);
        }
        Map<Type, Element> pending = new LinkedHashMap<Type, Element>();
        Set<String> newSources = new LinkedHashSet<String>();
        for (URL source : sources) {
            // newSources also drops a URL listed twice in this boot; readSources stays untouched
            // until registration succeeds.
            if (!readSources.contains(source.toString()) && newSources.add(source.toString())) {
                readTypes(source, pending);
            }
        }
        registerInOrder(pending);
        readSources.addAll(newSources);
    }

    private static void readTypes(URL source, Map<Type, Element> pending) {
        logger.info("Reading types from {}", source);
        NodeList types;
        try (InputStream is = source.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // DOCTYPE declarations are refused, so a file containing one fails here and is
            // reported as unreadable.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            types = factory.newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("type");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + source, e);
        }
        for (int i = 0; i < types.getLength(); i++) {
            Element element = (Element) types.item(i);
            Type type = Type.valueOf(element.getAttribute("type"));
            // A name that is already registered, or already pending from this or another file in
            // this boot, stops the boot before anything is registered.
            if (DescriptorRegistry.exists(type) || pending.put(type, element) != null) {
                throw new IllegalArgumentException("Type [" + type + "] in " + source + " is defined twice");
            }
        }
    }

    /** A type is built once its super type is known; nothing is registered when a super type stays unknown. */
    private static void registerInOrder(Map<Type, Element> pending) {
        Map<Type, Descriptor> built = new LinkedHashMap<Type, Descriptor>();
        // Repeats passes until every pending type is built; an empty map skips the loop. Each pass
        // builds the types whose super type is registered or was built earlier. Example: with
        // pending A extends B, then B extends a registered type, pass 1 skips A and builds B, and
        // pass 2 builds A.
        while (built.size() < pending.size()) {
            int before = built.size();
            for (Map.Entry<Type, Element> entry : pending.entrySet()) {
                Type superType = Type.valueOf(entry.getValue().getAttribute("extends"));
                Descriptor superDescriptor = built.containsKey(superType) ? built.get(superType)
                        : DescriptorRegistry.exists(superType) ? DescriptorRegistry.getDescriptor(superType) : null;
                if (!built.containsKey(entry.getKey()) && superDescriptor != null) {
                    built.put(entry.getKey(), syntheticDescriptor(entry.getKey(), entry.getValue(), superDescriptor));
                }
            }
            // A pass that builds nothing means the remaining types can never be built, e.g. when a
            // super type is missing everywhere, a type extends itself, or A extends B while B
            // extends A. The first such type in pending order is reported.
            if (built.size() == before) {
                for (Map.Entry<Type, Element> entry : pending.entrySet()) {
                    if (!built.containsKey(entry.getKey())) {
                        throw new IllegalArgumentException("Type [" + entry.getKey() + "] extends unknown type ["
                                + entry.getValue().getAttribute("extends") + "]");
                    }
                }
            }
        }
        // Registration waits until all types are built, so a failure above registers none of this
        // boot's types.
        for (Descriptor descriptor : built.values()) {
            DescriptorRegistry.register(descriptor);
        }
    }

    /**
     * getElementsByTagName searches all descendants, so property elements nested deeper under the
     * type element are taken too.
     */
    private static Descriptor syntheticDescriptor(Type type, Element element, Descriptor superDescriptor) {
        List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        NodeList nodes = element.getElementsByTagName("property");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element property = (Element) nodes.item(i);
            // An absent attribute reads as the empty string in DOM and selects STRING; any other
            // value is upper-cased, so "string" and "String" both give STRING.
            String kind = property.getAttribute("kind");
            Set<String> aliases = new LinkedHashSet<String>();
            // Splitting " a, ,b" gives "a" and "b"; an absent attribute gives one empty piece,
            // which is dropped, leaving no aliases.
            for (String alias : property.getAttribute("aliases").split(",")) {
                if (!alias.trim().isEmpty()) {
                    aliases.add(alias.trim());
                }
            }
            // The default uses hasAttribute, so default="" gives an empty default while a missing
            // attribute gives null.
            properties.add(new PropertyDescriptor(type, property.getAttribute("name"),
                    kind.isEmpty() ? PropertyKind.STRING : PropertyKind.valueOf(kind.toUpperCase()), typeAttribute(property, "referenced-type"),
                    flag(property, "as-containment"), flag(property, "password"), flag(property, "hidden"), flag(property, "required"), flag(property, "transient"),
                    property.hasAttribute("default") ? property.getAttribute("default") : null, aliases));
        }
        return new Descriptor(type, superDescriptor, flag(element, "virtual"), typeAttribute(element, "deployable-type"),
                typeAttribute(element, "container-type"), properties);
    }

    private static boolean flag(Element element, String name) {
        // An absent attribute reads as "" and so gives false; parseBoolean accepts "true" in any
        // case.
        return Boolean.parseBoolean(element.getAttribute(name));
    }

    private static Type typeAttribute(Element element, String name) {
        // Both an absent and an empty attribute give null.
        return element.getAttribute(name).isEmpty() ? null : Type.valueOf(element.getAttribute(name));
    }
}
