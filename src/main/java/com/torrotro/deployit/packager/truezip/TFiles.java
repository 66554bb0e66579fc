/*
 * Adapts TrueZIP TFile paths to Guava byte and character sources and sinks, so Guava's I/O helpers
 * can read or write files that may lie inside archives. Each factory returns an anonymous subclass
 * that keeps the file and any codec, and opens a fresh TrueZIP stream on every openStream call,
 * leaving closing to the caller or Guava.
 */
package com.torrotro.deployit.packager.truezip;

import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSink;
import com.google.common.io.CharSource;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TFileReader;
import de.schlichtherle.truezip.file.TFileWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class TFiles {
    public static ByteSource newByteSource(final TFile file) {
        return new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                return new TFileInputStream(file);
            }
        };
    }

    /**
     * The same decoder instance is handed to every reader this source opens.
     */
    public static CharSource newCharSource(final TFile file, final CharsetDecoder decoder) {
        return new CharSource() {
            @Override
            public Reader openStream() throws IOException {
                return new TFileReader(file, decoder);
            }
        };
    }

    public static ByteSink newByteSink(final TFile file) {
        return new ByteSink() {
            @Override
            public OutputStream openStream() throws IOException {
                return new TFileOutputStream(file);
            }
        };
    }

    /**
     * The append flag is fixed when the sink is built: true adds to existing content, false
     * replaces it, for every writer opened.
     */
    public static CharSink newCharSink(final TFile file, final boolean append, final CharsetEncoder encoder) {
        return new CharSink() {
            @Override
            public Writer openStream() throws IOException {
                return new TFileWriter(file, append, encoder);
            }
        };
    }
}
