package com.torrotro.deployit.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers that Guava no longer offers.
 */
public final class GuavaFiles {

    private GuavaFiles() {
    }

    /**
     * Deletes a file, or a directory with everything in it. Symbolic links are deleted, not followed.
     * A file that does not exist is left alone.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Could not list the files in " + file);
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Could not delete " + file);
        }
    }
}
