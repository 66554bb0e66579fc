/*
 * Builds ConfigurationItems for a deployment package from the entries of a manifest. Each entry's
 * CI- attributes become an instance of its declared type, with an id made from the package id.
 * getCI is the one place where items are created: it caches each item by entry name in readCIs
 * before filling its properties, so references between entries resolve to shared instances through
 * fillAttributes and transformCollectionOfCis. readArtifact also copies the entry's file out of
 * the import archive into a fresh temporary folder and attaches the copy to the artifact.
 * isMiddlewareResource separates entries whose type is a non-artifact Deployable from artifact
 * entries.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts ZipEntries from a Manifest to
 * {@link ConfigurationItem}s.
 */
public class DeployableConfigurationItemReader {

    /**
     * Separates folders in an entry name; only the text after the last one becomes the default CI
     * name.
     */
    static final String NAMESPACE_SEPARATOR = "/";
    private final DeployitJarManifest manifest;
    /**
     * Items already built, keyed by manifest entry name rather than by CI id; the cache lives as
     * long as this reader, so repeated requests for one entry return the same instance.
     */
    private Map<String, ConfigurationItem> readCIs = Maps.newHashMap();

    public DeployableConfigurationItemReader(DeployitJarManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Resolves the entry through the shared cache; the cast assumes the entry's type is
     * Deployable, which isMiddlewareResource checks.
     */
    public Deployable readMiddlewareConfiguration(DeploymentPackage deploymentPackage, ManifestEntry entry) {
        String baseId = deploymentPackage.getId();
        return (Deployable) getCI(baseId, entry.getName());
    }

    /**
     * Returns true for a registered Deployable type that is not a DeployableArtifact and false for
     * artifacts; a type that is not Deployable or not registered throws instead.
     */
    public boolean isMiddlewareResource(ManifestEntry entry) {
        Type configurationItemType = entry.getType();
        if (configurationItemType != null && DescriptorRegistry.exists(configurationItemType)) {
            Checks.checkArgument(configurationItemType.instanceOf(Type.valueOf(Deployable.class)),
                    "Configuration item %s of type %s is not Deployable", entry.getName(), configurationItemType);

            return !configurationItemType.instanceOf(Type.valueOf(DeployableArtifact.class));
        } else {
            throw new ImporterException("Could not import Name: %s because %s is not a known CI type",
                    entry.getName(), configurationItemType);
        }
    }

    /**
     * Builds or fetches the cached artifact, copies its data from the import source into a new
     * temporary folder, and points the artifact's file at that copy.
     */
    public DeployableArtifact readArtifact(DeploymentPackage deploymentPackage, ImportSource source, ManifestEntry entry, ImportingContext ctx) {
        String baseId = deploymentPackage.getId();

        DeployableArtifact artifact = (DeployableArtifact) getCI(baseId, entry.getName());

        TFile sourceArchive = new TFile(source.getFile());
        try {
            TFile tempFolder = createTempFolderForImport(ctx, artifact);
            TFile dest = copyArtifactData(sourceArchive, entry.getName(), tempFolder, artifact, baseId);

            Descriptor descriptor = entry.getType().getDescriptor();
            logger.debug("Adding {} {} to deployment package", descriptor.getType(), dest);
            artifact.setFile(LocalFile.valueOf(dest.getFile()));
        } finally {
            // Unmounting in finally releases the archive's resources even when copying fails; a
            // failure to unmount is only logged, so an exception from the try block still
            // propagates and a successful result is still returned.
            if (sourceArchive.isArchive()) {
                try {
                    TFile.umount(sourceArchive);
                } catch (FsSyncException e) {
                    logger.error("Unable to release resources for archive {}", sourceArchive.getName());
                    logger.error("Following exception occurred while trying to release resources: {}", e.getMessage());
                }
            }
        }
        return artifact;
    }

    /**
     * Checks that the entry lies inside the archive, then copies it recursively into tempFolder
     * under its last name segment and returns the copy; a missing entry or a failed copy becomes a
     * RuntimeIOException.
     */
    private static TFile copyArtifactData(TFile sourceArchive, String entryName, TFile tempFolder, DeployableArtifact artifact, String baseId) {
        checkEntryInsidePackage(sourceArchive, entryName, baseId);
        // TArchiveDetector.NULL keeps the entry path from being treated as an archive, so a nested
        // archive such as a .jar entry is copied as a file rather than opened as a folder.
        TFile artifactFile = new TFile(sourceArchive, entryName, TArchiveDetector.NULL);
        if (!artifactFile.exists()) {
            throw new RuntimeIOException(String.format("The entry %s could not be found in the importable package %s.", entryName, baseId));
        }
        final TFile dest = new TFile(tempFolder, artifactFile.getName());
        try {
            artifactFile.cp_r(dest);
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not copy %s to %s while importing %s", artifactFile, dest, artifact.getId()), e);
        }
        return dest;
    }

    /**
     * Compares canonical paths, so the entry must resolve to the archive path itself or to
     * something below it. With the archive at /tmp/p.dar, "lib/a.jar" resolves to
     * /tmp/p.dar/lib/a.jar and passes, while "../x" resolves to /tmp/x and is rejected.
     */
    private static void checkEntryInsidePackage(TFile sourceArchive, String entryName, String baseId) {
        try {
            String basePath = new File(sourceArchive.getPath()).getCanonicalPath();
            String entryPath = new File(sourceArchive.getPath(), entryName).getCanonicalPath();
            // Appending the separator stops a sibling path such as /tmp/p.dar2 from passing the
            // prefix test.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new ImporterException("The entry %s is not located inside the importable package %s.", entryName, baseId);
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Reserves a unique name with createTempFile, deletes that file and makes a directory of the
     * same name in its place. The folder is added to the context's "temporaryFiles" attribute,
     * which must already hold a List.
     */
    private static TFile createTempFolderForImport(ImportingContext ctx, Artifact artifact) {
        try {
            final String name = "temp-" + artifact.getName();
            final TFile tempFolder = new TFile(File.createTempFile(name, "")).rm().mkdir(false);
            ((List) ctx.getAttribute("temporaryFiles")).add(tempFolder);
            logger.debug("Created Temporary folder {}", tempFolder);
            return tempFolder;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Returns the text after the last '/', or the whole name when there is none:
     * "conf/web/site.xml" gives index 8, then 9, and so "site.xml". "lib/" throws because 3 + 1
     * equals its length of 4.
     */
    protected static String getDeployableNameFromEntryName(String entryName) {
        int index = entryName.lastIndexOf(NAMESPACE_SEPARATOR);
        String name;
        if (index > -1) {
            index += 1;
            if (index >= entryName.length()) {
                throw new ImporterException("Could not determine artifact Name: %s because entry ends with '/'", entryName);
            }
            name = entryName.substring(index);
        } else {
            name = entryName;
        }
        return name;
    }

    /**
     * Sets each property of the descriptor from the entry. Scalar kinds receive the raw string, or
     * null when absent. Maps and collections come from the entry's helpers, and CI references go
     * through getCI, which may build and fill further items recursively. Empty collections are not
     * set, so the property keeps the value the new instance already has; any kind not listed
     * reaches the default branch and throws.
     */
    @SuppressWarnings("incomplete-switch")
    void fillAttributes(ConfigurationItem entity, Descriptor configurationItemDescriptor, ManifestEntry entry, String baseId) {
        for (PropertyDescriptor propertyDescriptor : configurationItemDescriptor.getPropertyDescriptors()) {

            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case DATE:
                case ENUM: {
                    String value = entry.getValue(propertyDescriptor);
                    propertyDescriptor.set(entity, value);
                    break;
                }
                case MAP_STRING_STRING: {
                    Map<String, String> map = entry.getMap(propertyDescriptor);
                    propertyDescriptor.set(entity, map);
                    break;
                }
                case SET_OF_STRING: {
                    Set<String> stringsSet = Sets.newHashSet(entry.getStrings(propertyDescriptor));
                    if (!stringsSet.isEmpty()) {
                        propertyDescriptor.set(entity, stringsSet);
                    }
                    break;
                }
                case SET_OF_CI: {
                    // Copying forces the lazy transform, so each referenced entry is resolved
                    // here; a set drops the key order that getStrings provides, while the list
                    // case below keeps it.
                    Set<ConfigurationItem> setOfCis = Sets.newHashSet(transformCollectionOfCis(entry, baseId, propertyDescriptor));

                    if (!setOfCis.isEmpty()) {
                        propertyDescriptor.set(entity, setOfCis);
                    }
                    break;
                }
                case LIST_OF_STRING: {
                    List<String> stringsList = Lists.newArrayList(entry.getStrings(propertyDescriptor));
                    if (!stringsList.isEmpty()) {
                        propertyDescriptor.set(entity, stringsList);
                    }
                    break;
                }
                case LIST_OF_CI: {
                    List<ConfigurationItem> listOfCis = Lists.newArrayList(transformCollectionOfCis(entry, baseId, propertyDescriptor));

                    if (!listOfCis.isEmpty()) {
                        propertyDescriptor.set(entity, listOfCis);
                    }
                    break;
                }
                case CI: {
                    String mfName = entry.getValue(propertyDescriptor);
                    if (mfName == null) {
                        // With no reference value no lookup is made and the property stays unset.
                        continue;
                    }
                    ConfigurationItem configurationItem = getCI(baseId, mfName);
                    propertyDescriptor.set(entity, configurationItem);
                    break;
                }
                default:
                    throw new IllegalStateException("Should not end up here!");
            }
        }
    }

    /**
     * Returns a lazy view: getCI runs for each name only when the view is iterated, and again on
     * every iteration, though the cache makes repeats return the same instance.
     */
    private Collection<ConfigurationItem> transformCollectionOfCis(ManifestEntry entry, final String baseId, PropertyDescriptor propertyDescriptor) {
        return Collections2.transform(entry.getStrings(propertyDescriptor), new Function<String, ConfigurationItem>() {
            @Override
            public ConfigurationItem apply(String from) {
                return getCI(baseId, from);
            }
        });
    }

    private ConfigurationItem getCI(String baseId, String entryName) {
        ConfigurationItem ci = readCIs.get(entryName);
        if (ci == null) {
            // Entry names are looked up exactly as they appear in the reference; an unknown name
            // throws rather than yielding null.
            ManifestEntry referencedAttrs = manifest.getEntry(entryName);
            if (referencedAttrs == null) {
                throw new ImporterException("Couldn't find the referenced entry [%s], are you using the entry Name?", entryName);
            }
            Type ciType = referencedAttrs.getType();
            String ciName = referencedAttrs.getCiName();
            if (ciName == null) {
                ciName = getDeployableNameFromEntryName(entryName);
            }
            // Example: CI-Name "web" under base "pkg" builds the id from "pkg" and "web". Without
            // CI-Name, the entry name without its folders is used: "lib/app.jar" gives "app.jar".
            String id = IdGenerator.generateId(baseId, ciName); // the manifest's CI-Name takes precedence over the entry name
            ci = ciType.getDescriptor().newInstance(id);
            // Caching before filling means an entry that refers back to this one, directly or
            // through others, receives this instance instead of recursing without end.
            readCIs.put(entryName, ci);
            fillAttributes(ci, ciType.getDescriptor(), referencedAttrs, baseId);
        }
        return ci;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployableConfigurationItemReader.class);
}
