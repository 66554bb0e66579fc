package com.torrotro.deployit.service.importer;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.util.TFiles;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Finds packages (archives or exploded folders) and tells which manifest they carry.
 */
public final class PackageScanner {
    static final String XML_MANIFEST = "deployit-manifest.xml";
    static final String MANIFEST_MF = "META-INF/MANIFEST.MF";

    private PackageScanner() {
    }

    /**
     * @return the paths, relative to directory and separated by '/', of the files and folders under it that the
     *         predicate accepts. A folder that is not accepted is searched in turn. Empty when directory is no folder.
     */
    public static Iterable<String> scan(File directory, Predicate<File> isPackage) {
        List<String> found = Lists.newArrayList();
        scan(directory, "", isPackage, found);
        return found;
    }

    private static void scan(File directory, String prefix, Predicate<File> isPackage, List<String> found) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (isPackage.apply(file)) {
                found.add(prefix + file.getName());
            } else if (file.isDirectory()) {
                scan(file, prefix + file.getName() + "/", isPackage, found);
            }
        }
    }

    public static boolean isManifestMfPackage(File file) {
        return containsEntry(file, MANIFEST_MF);
    }

    public static boolean isXmlManifestPackage(File file) {
        return containsEntry(file, XML_MANIFEST);
    }

    public static TFile getManifestFileFromImportSource(ImportSource source) {
        return new TFile(source.getFile(), MANIFEST_MF);
    }

    private static boolean containsEntry(File file, String entry) {
        TFile candidate = new TFile(file);
        if (!candidate.isDirectory()) {
            return false;
        }
        try {
            return new TFile(candidate, entry).isFile();
        } finally {
            TFiles.umountQuietly(candidate);
        }
    }
}
