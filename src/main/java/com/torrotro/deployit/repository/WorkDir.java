package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.overthere.OverthereFile;

/**
 * A local directory in which a task or an export keeps its files (e.g. the artifacts read from the repository).
 */
public class WorkDir {

    private final OverthereFile dir;

    public WorkDir(OverthereFile dir) {
        this.dir = dir;
    }

    /** The directory's path on this machine (a local file's string form is its path). */
    public String getPath() {
        return dir.toString();
    }

    /** Removes the directory with everything in it. */
    public void delete() {
        try {
            GuavaFiles.deleteRecursively(new File(getPath()));
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot delete work directory " + getPath(), e);
        }
    }
}
