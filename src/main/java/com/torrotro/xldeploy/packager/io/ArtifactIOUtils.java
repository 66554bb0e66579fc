package com.torrotro.xldeploy.packager.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ArtifactIOUtils {

    /**
     * Copies the stream to its end through the given buffer; neither stream is closed.
     */
    public static void copyBytes(InputStream is, OutputStream os, byte[] buffer) throws IOException {
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
    }
}
