/*
 * Imports packages that PackageScanner recognizes as carrying a manifest file, reading application
 * name, version and entries from it. preparePackage copies name and version into a new PackageInfo
 * and stores an empty list under TEMPORARY_FILES in the context. importEntities reads the manifest
 * again and turns each entry into a middleware resource or an artifact deployable of the version.
 * cleanUp deletes every file in that context list and unmounts the source, so the three calls must
 * share one context, in that order.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.reader.DeployableConfigurationItemReader;
import com.torrotro.deployit.service.importer.reader.DeployitJarManifest;
import com.torrotro.deployit.service.importer.reader.ManifestEntry;
import com.torrotro.deployit.util.GuavaFiles;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestBasedDarImporter implements ListableImporter {

	/**
	 * Context key for the list of temporary files deleted in cleanUp; cleanUp reads the list
	 * without a null check, so preparePackage must have stored it first.
	 */
	public static final String TEMPORARY_FILES = "temporaryFiles";

	/**
	 * {@inheritDoc}
	 *
	 * @see com.torrotro.deployit.server.api.importer.ListableImporter#list(java.io.File)
	 */
    @Override
	public List<String> list(File directory) {
	    // Scans the directory for manifest-based packages and returns their names sorted.
	    List<String> packages = Lists.newArrayList(PackageScanner.scan(directory, new Predicate<File>() {
		    @Override
		    public boolean apply(File input) {
		        return PackageScanner.isManifestMfPackage(input);
		    }
	    }));
	    Collections.sort(packages);
	    return packages;
    }

	@Override
	public boolean canHandle(ImportSource source) {
		File file = source.getFile();
		return PackageScanner.isManifestMfPackage(file);
	}

	@Override
	public PackageInfo preparePackage(ImportSource source, ImportingContext ctx) {
		PackageInfo packageInfo = new PackageInfo(source);
		updatePackageInfoWithManifestValues(packageInfo);
		// The reader receives the context when reading artifacts, and cleanUp treats every element
		// of this list as a TFile.
		ctx.setAttribute(TEMPORARY_FILES, Lists.newArrayList());
		return packageInfo;
	}

	private static void updatePackageInfoWithManifestValues(PackageInfo packageInfo) {
		DeployitJarManifest manifest = getManifest(packageInfo);
		packageInfo.setApplicationName(manifest.getApplicationName());
		packageInfo.setApplicationVersion(manifest.getApplicationVersion());
	}

	@Override
	public ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext ctx) {
		ImportedPackage importedPackage = new ImportedPackage(packageInfo);
		DeployitJarManifest manifest = getManifest(packageInfo);
		createDeployableEntities(packageInfo, manifest, importedPackage, ctx);
		return importedPackage;
	}

	private static void createDeployableEntities(PackageInfo packageInfo, DeployitJarManifest manifest, ImportedPackage importedPackage, ImportingContext ctx) {
		DeployableConfigurationItemReader reader = new DeployableConfigurationItemReader(manifest);
		// Each manifest entry yields exactly one deployable. The version is cast to
		// DeploymentPackage, as this importer always produces one.
		for(ManifestEntry entry : manifest.getEntries()) {
			if(reader.isMiddlewareResource(entry)) {
				importedPackage.addDeployable(reader.readMiddlewareConfiguration((DeploymentPackage) importedPackage.getVersion(), entry));
			} else {
				importedPackage.addDeployable(reader.readArtifact((DeploymentPackage) importedPackage.getVersion(), packageInfo.getSource(), entry, ctx));
			}
		}
	}

	/**
	 * The manifest is read fresh on each call, and the source archive is unmounted in finally
	 * whether or not reading succeeds, so the archive is not left mounted between steps.
	 */
	private static DeployitJarManifest getManifest(PackageInfo packageInfo) {
		TFile manifestFileForUnpackedPackage = PackageScanner.getManifestFileFromImportSource(packageInfo.getSource());
		try {
			return DeployitJarManifest.readFromFile(manifestFileForUnpackedPackage);
		} finally {
			umountSource(packageInfo);
		}
	}

	/**
	 * Unmount errors are swallowed so they never replace the result or exception of the caller.
	 */
	private static void umountSource(PackageInfo packageInfo) {
		try {
			TFile.umount(new TFile(packageInfo.getSource().getFile()));
		} catch(Exception ignore) {
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void cleanUp(PackageInfo packageInfo, ImportingContext ctx) {
		// Directories are deleted recursively; a file that cannot be deleted is logged at info
		// level, and an IOException is logged at error level. The loop continues either way, and
		// the source is unmounted last.
		List<TFile> files = (List<TFile>) ctx.getAttribute(TEMPORARY_FILES);
		for (TFile file : files) {
			logger.debug("Cleaning up temporary file {}", file);
			try {
				File javaFile = file.getFile();
				if(javaFile.isDirectory()) {
					GuavaFiles.deleteRecursively(javaFile);
				} else if(!javaFile.delete()) {
					logger.info("Couldn't delete file: {}", javaFile);
				}
			} catch (IOException e) {
				logger.error("Couldn't clean up file {}", file, e);
			}
		}
		umountSource(packageInfo);
	}

	private static final Logger logger = LoggerFactory.getLogger(ManifestBasedDarImporter.class);
}
