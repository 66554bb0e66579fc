/*
 * Imports packages that PackageScanner recognizes as having an XML manifest, delegating the
 * reading to a ManifestReaderDriver built around an XmlManifestReader. preparePackage creates the
 * driver, keeps it in the context under DRIVER and returns the package info it reads.
 * importEntities takes the same driver back from the context, reads the deployment package and
 * then resolves references against the repository. cleanUp delegates to the driver and removes it
 * from the context, so all three calls must share one context and come in that order.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.reader.ManifestReaderDriver;
import com.torrotro.deployit.service.importer.reader.XmlManifestReader;

import java.io.File;
import java.util.List;

/**
 * Represents an importer of XML-based DARs
 */
public class XmlManifestDarImporter implements ListableImporter {

    /**
     * Context key that carries the driver from preparePackage to importEntities and cleanUp.
     */
    private static final String DRIVER = "driver";
    /**
     * Used only to resolve references after entities are read.
     */
    private RepositoryService repositoryService;

    public XmlManifestDarImporter(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public List<String> list(File directory) {
        // Names are returned in scan order, unsorted; ImporterServiceImpl.listPackages sorts the
        // combined list.
        return Lists.newArrayList(PackageScanner.scan(directory, new Predicate<File>() {
            @Override
            public boolean apply(File input) {
                return PackageScanner.isXmlManifestPackage(input);
            }
        }));
    }

    @Override
    public boolean canHandle(ImportSource source) {
        File file = source.getFile();
        return PackageScanner.isXmlManifestPackage(file);
    }

    @Override
    public PackageInfo preparePackage(ImportSource source, ImportingContext context) {
        // The driver holds the source and reader state that the later calls depend on.
        ManifestReaderDriver manifestReaderDriver = new ManifestReaderDriver(source, new XmlManifestReader(source));
        context.setAttribute(DRIVER, manifestReaderDriver);
        return manifestReaderDriver.readPackageInfo(context);
    }

    @Override
    public ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext context) {
        ManifestReaderDriver driver = (ManifestReaderDriver) context.getAttribute(DRIVER);
        ImportedPackage importedPackage = driver.readDeploymentPackage(packageInfo, context);
        // References are resolved only after the whole package is read, so entities can point to
        // each other as well as to repository items.
        driver.resolveReferences(repositoryService, context);
        return importedPackage;
    }

    @Override
    public void cleanUp(PackageInfo packageInfo, ImportingContext context) {
        ((ManifestReaderDriver) context.getAttribute(DRIVER)).cleanUp(packageInfo, context);
        // Clearing the attribute drops the driver once its cleanup is done.
        context.setAttribute(DRIVER, null);
    }
}
