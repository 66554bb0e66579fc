package com.torrotro.deployit.util;

import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.spi.FsDriverService;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.Map;

/**
 * Tells TrueZIP that a ".dar" file is a (jar) archive. TrueZIP finds this service through
 * META-INF/services/de.schlichtherle.truezip.fs.spi.FsDriverService, so every TFile made with the default archive
 * detector (importer and packager alike) looks inside deployment archives and writes them as zip files.
 */
public class DarDriverService extends FsDriverService {
    private final Map<FsScheme, FsDriver> drivers = newMap(new Object[][] { { "dar", new JarDriver(IOPoolLocator.SINGLETON) } });

    @Override
    public Map<FsScheme, FsDriver> get() {
        return drivers;
    }
}
