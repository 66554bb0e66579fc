/*
 * Copies an incoming package stream to disk so that importers can treat it as a file. The
 * constructor makes a unique temporary folder, writes the stream into it under the given name and
 * closes the stream. getFile returns that copy until cleanUp deletes the whole folder.
 */
package com.torrotro.deployit.service.importer.source;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.util.GuavaFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for a package read from a stream: the stream is written, and closed, to a file of the given name in a new
 * temporary folder, which cleanUp removes again.
 */
public class InputStreamSource implements ImportSource {
    private final File tempFolder;
    private final File file;

    public InputStreamSource(String file, InputStream inputStream) {
        try {
            try {
                // createTempFile reserves a unique name; deleting that file and making a folder in
                // its place turns the name into a fresh directory.
                tempFolder = File.createTempFile("import-", "");
                if (!tempFolder.delete() || !tempFolder.mkdir()) {
                    throw new IOException("Could not create temporary folder " + tempFolder);
                }
                // Only the last part of the given name is kept, so "uploads/app.dar" is stored as
                // app.dar directly inside the folder.
                this.file = new File(tempFolder, new File(file).getName());
                OutputStream out = new FileOutputStream(this.file);
                try {
                    ByteStreams.copy(inputStream, out);
                } finally {
                    out.close();
                }
            } finally {
                // The caller's stream is closed here whether or not copying succeeded.
                Closeables.closeQuietly(inputStream);
            }
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not store package %s", file), e);
        }
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void cleanUp() {
        try {
            GuavaFiles.deleteRecursively(tempFolder);
        } catch (IOException e) {
            // A failed delete is only logged, so cleanUp does not pass an IOException on to its
            // caller.
            logger.warn("Could not remove temporary folder {}", tempFolder, e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(InputStreamSource.class);
}
