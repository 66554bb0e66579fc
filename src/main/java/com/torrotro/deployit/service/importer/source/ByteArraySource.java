package com.torrotro.deployit.service.importer.source;

import java.io.ByteArrayInputStream;

/**
 * Source for input specified in a byte array
 */
public class ByteArraySource extends InputStreamSource {

    public ByteArraySource(String file, byte[] contents) {
        // The whole array is exposed through a stream read from memory, so nothing needs closing
        // beyond what the parent does.
        super(file, new ByteArrayInputStream(contents));
    }
}
