/*
 * Adapts a java.io.File to OverthereFile and passes each query straight to the wrapped file.
 * Instances come only from valueOf or from listing a directory. An I/O failure on reading is
 * rethrown as the unchecked RuntimeIOException.
 */
package com.torrotro.overthere.local;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** An OverthereFile on the local file system. */
public class LocalFile implements OverthereFile {
    private final File file;

    private LocalFile(File file) {
        this.file = file;
    }

    public static OverthereFile valueOf(File file) {
        return new LocalFile(file);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> result = new ArrayList<OverthereFile>();
        File[] files = file.listFiles();
        // listFiles returns null for a path that is not a directory or on an I/O error; both cases
        // give an empty list here.
        if (files != null) {
            for (File f : files) {
                result.add(new LocalFile(f));
            }
        }
        return result;
    }

    @Override
    public InputStream getInputStream() {
        try {
            // The caller owns the stream and must close it.
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    public String toString() {
        // Returns the path as it was given, not made absolute.
        return file.getPath();
    }
}
