/*
 * Pairs a DAR input stream with its file size so both can be passed on together; the getters
 * return exactly what the constructor was given.
 */
package com.torrotro.deployit.service.version.exporter;

import java.io.InputStream;

public class ExportedDar {
    private InputStream darInputStream;
    private Long fileSize;

    public ExportedDar(InputStream darInputStream, Long fileSize) {
        this.darInputStream = darInputStream;
        this.fileSize = fileSize;
    }

    public InputStream getDarInputStream() {
        return darInputStream;
    }

    public Long getFileSize() {
        return fileSize;
    }
}
