/*
 * Creates a fresh, uniquely named directory below one base folder on each call and wraps it as a
 * WorkDir. The base folder is made on demand.
 */
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

/**
 * Makes new, empty work directories below a base directory.
 */
public class WorkDirFactory {

    private final File baseDir;

    public WorkDirFactory(String baseDir) {
        this.baseDir = new File(baseDir);
    }

    /**
     * The directory name is the prefix followed by a random part chosen by
     * Files.createTempDirectory, so repeated calls with the same prefix get separate directories.
     */
    public WorkDir newWorkDir(String prefix) {
        try {
            baseDir.mkdirs();
            return new WorkDir(LocalFile.valueOf(Files.createTempDirectory(baseDir.toPath(), prefix).toFile()));
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot create a work directory in " + baseDir, e);
        }
    }
}
