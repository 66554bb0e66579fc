package com.torrotro.deployit.core.rest.resteasy;

import java.io.IOException;

import org.apache.james.mime4j.storage.AbstractStorageProvider;
import org.apache.james.mime4j.storage.StorageOutputStream;
import org.apache.james.mime4j.storage.StorageProvider;
import org.apache.james.mime4j.storage.TempFileStorageProvider;
import org.apache.james.mime4j.storage.ThresholdStorageProvider;

/**
 * Where RESTEasy's multipart reader keeps uploaded parts: in memory up to 1 MB, beyond that in a temporary file
 * (deleted when the part is released).
 */
public class Mime4jStorageProvider extends AbstractStorageProvider {

    private static final int MEMORY_THRESHOLD = 1024 * 1024;

    private final StorageProvider storageProvider = new ThresholdStorageProvider(new TempFileStorageProvider("deployit-upload", ".part", null),
            MEMORY_THRESHOLD);

    @Override
    public StorageOutputStream createStorageOutputStream() throws IOException {
        return storageProvider.createStorageOutputStream();
    }
}
