package com.torrotro.overthere;

import java.io.InputStream;
import java.util.List;

/** A file or folder that CIs point to. */
public interface OverthereFile {
    String getName();

    boolean isFile();

    boolean isDirectory();

    List<OverthereFile> listFiles();

    /** Throws {@link RuntimeIOException} when the file cannot be read. */
    InputStream getInputStream();
}
