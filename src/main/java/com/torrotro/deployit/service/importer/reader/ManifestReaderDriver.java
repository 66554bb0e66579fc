/*
 * Builds an imported package (application, version and its deployable configuration items) from a
 * manifest reader, copying each source artifact out of the package into its own temporary folder.
 * Callers run readPackageInfo, then readDeploymentPackage, then resolveReferences, then cleanUp,
 * all with the same ImportingContext. That context holds the shared state under three attribute
 * keys: the list of temporary folders, the pending CI references, and a map from manifest name to
 * each CI read in this import. Properties that point at other CIs are not resolved while reading;
 * they are queued as CiReference objects and filled in later from that map or from the repository.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.deployit.service.importer.reader.ManifestReader.ManifestCiReader;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltype.serialization.CiReference;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestReaderDriver {
    /**
     * Attribute keys under which the shared import state is kept in the ImportingContext; the
     * package-level getters below read the same keys.
     */
    static final String REFERENCES = "references";
    static final String READ_CIS = "readCis";
    static final String TEMPORARY_FILES = "temporaryFiles";

    private ManifestReader reader;
    private ImportSource source;

    public ManifestReaderDriver(ImportSource source, ManifestReader reader) {
        this.source = source;
        this.reader = reader;
    }

    /**
     * Must be the first call of an import, because only here is the temporary-file list created
     * that createTempFolderForImport and cleanUp cast and use without a null check.
     */
    public PackageInfo readPackageInfo(ImportingContext context) {
        PackageInfo packageInfo = new PackageInfo(source);
        reader.readPackageData(packageInfo, context);
        // Collects the temporary files of this import; they are removed again in cleanUp.
        context.setAttribute(TEMPORARY_FILES, Lists.newArrayList());
        return packageInfo;
    }

    /**
     * The application is registered before the version, and the version before the deployables, so
     * every CI gets an id built from its parent's id.
     */
    public ImportedPackage readDeploymentPackage(PackageInfo packageInfo, ImportingContext context) {
        Application app = getApplication(packageInfo, context);

        Version version = readVersion(packageInfo, app, context);
        ImportedPackage importedPackage = new ImportedPackage(packageInfo, app, version);
        readDeployables(importedPackage, context);
        return importedPackage;
    }


    /**
     * The version element must contain 'deployables'; each nested CI there gets the version id as
     * its parent id, and anything that is not a Deployable aborts the whole import.
     */
    private void readDeployables(ImportedPackage importedPackage, ImportingContext context) {
        ManifestCiReader versionReader = reader.versionReader();
        if(!versionReader.hasProperty("deployables")) {
            throw new ImporterException("Manifest missing required 'deployables' for [%s]",
                    importedPackage.getPackageInfo().getSource().getFile().getName());
        }

        List<ManifestCiReader> deployableReaders = versionReader.propertyAsNestedCis("deployables");
        for(ManifestCiReader deployableReader: deployableReaders) {
            ConfigurationItem ci = readCi(deployableReader, importedPackage.getVersion().getId(), context) ;
            if(!(ci instanceof Deployable)) {
                throw new ImporterException("ConfigurationItem [%s] read from package [%s] is not a Deployable.",
                        ci.getId(), importedPackage.getVersion().getId());
            }
            importedPackage.addDeployable((Deployable) ci);
        }
    }

    /**
     * Creates the version with id generateId(application id, version string) and fills every
     * property except 'deployables', which readDeployables reads afterwards so that the version id
     * exists first.
     */
    private Version readVersion(PackageInfo packageInfo, Application app, ImportingContext context) {
        ManifestCiReader ciReader = reader.versionReader();
        Descriptor versionDescriptor = ciReader.type().getDescriptor();
        Version version = versionDescriptor.newInstance(IdGenerator.generateId(app.getId(),
                packageInfo.getApplicationVersion()));
        for (PropertyDescriptor propertyDescriptor : versionDescriptor.getPropertyDescriptors()) {
            if(propertyDescriptor.getName().equals("deployables")) continue;
            readProperty(ciReader, propertyDescriptor, version, context);
        }
        // Registered under the version string, so a manifest reference equal to that string
        // resolves to this new version in resolveReferences.
        getReadCis(context).put(packageInfo.getApplicationVersion(), version);
        return version;
    }

    /**
     * Sets one property on ci from the manifest; properties absent from the manifest keep whatever
     * value the new instance had, and kinds not listed in the switch are ignored.
     */
    private void readProperty(ManifestCiReader ciReader, PropertyDescriptor pd, ConfigurationItem ci, ImportingContext context) {
        if (!ciReader.hasProperty(pd.getName())) return;

        switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case DATE:
                String val = ciReader.propertyAsString(pd.getName());
                // A blank value is skipped rather than set, so the descriptor's default stays in
                // place; the string is converted by pd.set according to the property kind.
                if (!Strings.isBlank(val)) {
                    pd.set(ci, val);
                }
                break;
            case CI:
                String ref = ciReader.propertyAsCiRef(pd.getName());
                if(!Strings.isBlank(ref)) {
                    // The referenced CI may not have been read yet, so only the reference is
                    // queued; resolveReferences sets it later.
                    getReferences(context).add(new CiReference(ci, pd, ref));
                }
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                List<String> strings = ciReader.propertyAsStringCollection(pd.getName());
                if(!strings.isEmpty()) {
                    pd.set(ci, pd.getKind() == PropertyKind.SET_OF_STRING ? Sets.newHashSet(strings) : strings);
                }
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                // Containment collections are read as nested CIs owned by ci, with ci's id as
                // parent; non-containment collections are queued as references like single CI
                // properties.
                if(pd.isAsContainment()) {
                    List<ConfigurationItem> reads = readNestedCis(ciReader, pd.getName(), ci.getId(), context);
                    pd.set(ci, pd.getKind() == PropertyKind.SET_OF_CI ? Sets.newHashSet(reads) : reads);
                } else {
                    List<String> refs = ciReader.propertyAsCiRefCollection(pd.getName());
                    if(!refs.isEmpty()) {
                        getReferences(context).add(new CiReference(ci, pd, refs));
                    }
                }
                break;
            case MAP_STRING_STRING:
                Map<String, String> map = ciReader.propertyAsMapStringString(pd.getName());
                // Unlike the other kinds, the map is set even when it has no entries.
                pd.set(ci, map);
                break;
        }
    }

    private List<ConfigurationItem> readNestedCis(ManifestCiReader ciReader, String name, String parentId, ImportingContext context) {
        List<ManifestCiReader> readers = ciReader.propertyAsNestedCis(name);
        List<ConfigurationItem> configurationItems = Lists.newArrayList();
        for(ManifestCiReader manifestCiReader: readers) {
            ConfigurationItem ci = readCi(manifestCiReader, parentId, context);
            configurationItems.add(ci);
        }
        return configurationItems;
    }

    /**
     * Creates a CI of the element's type with id generateId(parentId, name), reads all its
     * properties, and, for source artifacts, copies the artifact file out of the package.
     */
    private ConfigurationItem readCi(ManifestCiReader ciReader, String parentId, ImportingContext context) {
        Type type = ciReader.type();
        ConfigurationItem configurationItem = type.getDescriptor().newInstance(IdGenerator.generateId(parentId, ciReader.name()));
        for(PropertyDescriptor propertyDescriptor: type.getDescriptor().getPropertyDescriptors()) {
            readProperty(ciReader, propertyDescriptor, configurationItem, context);
        }
        if(configurationItem instanceof SourceArtifact) {
            readArtifactData((Artifact) configurationItem, ciReader.file(), context);
        }
        // Keyed by the manifest name, not the generated id, because CI references in the manifest
        // use those names; a later CI with the same name replaces the earlier entry.
        getReadCis(context).put(ciReader.name(),configurationItem);
        return configurationItem;
    }


    /**
     * Copies the artifact's file from the package into a fresh temporary folder and points the
     * artifact at the copy.
     */
    private void readArtifactData(Artifact artifact, String fileName, ImportingContext context) {
        TFile sourceArchive = new TFile(source.getFile());
        try {
            TFile tempFolder = createTempFolderForImport(context, artifact);

            TFile dest = copyArtifactData(sourceArchive, fileName, tempFolder, artifact);
            artifact.setFile(LocalFile.valueOf(dest.getFile()));
        } finally {
            // Unmounting releases the archive resources held for this read; a failure is logged
            // and not rethrown, so it never hides the copy result or an earlier exception.
            if (sourceArchive.isArchive()) {
                try {
                    TFile.umount(sourceArchive);
                } catch (FsSyncException e) {
                    logger.error("Unable to release resources for archive {}", sourceArchive.getName());
                    logger.error("Following exception occurred while trying to release resources: {}", e.getMessage());
                }
            }
        }
    }

    private static TFile copyArtifactData(TFile sourceArchive, String fileName, TFile tempFolder, Artifact artifact) {
        // TArchiveDetector.NULL makes the entry be treated as a plain file, so an archive stored
        // in the package is copied as one file rather than opened.
        TFile artifactFile = new TFile(sourceArchive, fileName, TArchiveDetector.NULL);
        // A name such as ../other.jar normalizes to a path beside the package rather than inside
        // it and is rejected here before any copy happens.
        if(!isInside(sourceArchive, artifactFile)) {
            throw new ImporterException("The file %s is not located in the package.", fileName);
        }
        if(!artifactFile.exists()) {
            throw new RuntimeIOException(String.format("The file %s could not be found in the package.", fileName));
        }
        TFile dest = new TFile(tempFolder, artifactFile.getName());
        try {
            artifactFile.cp_r(dest);
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not copy %s to %s while importing %s", artifactFile, dest, artifact.getId()), e);
        }
        return dest;
    }

    /**
     * Compares normalized absolute paths; for base /tmp/app.dar the prefix is /tmp/app.dar/, so
     * /tmp/app.dar/lib/a.jar is inside while /tmp/app.darx/a.jar and the base itself are not.
     */
    private static boolean isInside(TFile base, TFile file) {
        String basePath = base.getNormalizedAbsoluteFile().getPath();
        String filePath = file.getNormalizedAbsoluteFile().getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    private static TFile createTempFolderForImport(ImportingContext context, Artifact artifact) {
        try {
            String name = "temp-" + artifact.getName();
            // createTempFile reserves a unique name, rm deletes that file, and mkdir(false)
            // creates a directory at the same path, giving each artifact its own folder.
            TFile tempFolder = new TFile(File.createTempFile(name, "")).rm().mkdir(false);
            ((List<TFile>) context.getAttribute(TEMPORARY_FILES)).add(tempFolder);
            logger.debug("Created Temporary folder {}", tempFolder);
            return tempFolder;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * The application CI is created with the id from packageInfo and registered under the
     * application name, so references to that name resolve to it.
     */
    private Application getApplication(PackageInfo packageInfo, ImportingContext context) {
        Application app = Type.valueOf(Application.class).getDescriptor().newInstance(packageInfo.getApplicationId());
        getReadCis(context).put(packageInfo.getApplicationName(), app);
        return app;
    }

    /**
     * Created on first use and kept in the context, so every call in the same import appends to
     * one shared list.
     */
    @SuppressWarnings("unchecked")
    static List<CiReference> getReferences(ImportingContext context) {
        List<CiReference> references = (List<CiReference>) context.getAttribute(REFERENCES);
        if(references == null) {
            references = Lists.newArrayList();
            context.setAttribute(REFERENCES, references);
        }
        return references;
    }

    /**
     * Created on first use; it maps manifest names to the CIs built in this import and is
     * consulted first by resolveReferences.
     */
    @SuppressWarnings("unchecked")
    static Map<String, ConfigurationItem> getReadCis(ImportingContext context) {
        Map<String, ConfigurationItem> readCis = (Map<String, ConfigurationItem>) context.getAttribute(READ_CIS);
        if(readCis == null) {
            readCis = Maps.newHashMap();
            context.setAttribute(READ_CIS, readCis);
        }
        return readCis;
    }

    /**
     * Deletes every temporary folder or file recorded during the import; a failure on one entry is
     * logged and the loop continues with the rest.
     */
    public void cleanUp(PackageInfo packageInfo, ImportingContext context) {
        List<TFile> files = (List<TFile>) context.getAttribute(TEMPORARY_FILES);
        for (TFile file : files) {
            logger.debug("Cleaning up temporary file {}", file);
            try {
                File javaFile = file.getFile();
                if (javaFile.isDirectory()) {
                    GuavaFiles.deleteRecursively(javaFile);
                } else if (!javaFile.delete()) {
                    logger.info("Couldn't delete file: {}", javaFile);
                }
            } catch (IOException e) {
                logger.error("Couldn't clean up file {}", file, e);
            }
        }
        // Releases any mount still held on the package archive once all copies are gone.
        TFiles.umountQuietly(new TFile(packageInfo.getSource().getFile()));
    }

    private static final Logger logger = LoggerFactory.getLogger(ManifestReaderDriver.class);

    /**
     * Must run after readDeploymentPackage, when every CI of the package has been read; each id is
     * looked up among the CIs read in this import first and only otherwise read from the
     * repository.
     */
    public void resolveReferences(RepositoryService repositoryService, ImportingContext context) {
        List<CiReference> references = getReferences(context);
        for (CiReference reference : references) {
            List<ConfigurationItem> resolvedCIs = Lists.newArrayList();
            for (String id : reference.getIds()) {
                // A reference to a CI defined in the same package therefore gets the new, not yet
                // stored instance rather than a repository copy.
                ConfigurationItem alsoRead = getReadCis(context).get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else {
                    resolvedCIs.add(repositoryService.read(id));
                }
            }
            reference.set(resolvedCIs);
        }
    }
}
