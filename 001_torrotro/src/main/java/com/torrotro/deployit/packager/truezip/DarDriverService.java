package com.torrotro.deployit.packager.truezip;

import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.spi.FsDriverService;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.Map;

/**
 * Makes TrueZIP treat "*.dar" deployment packages as zip archives (listed in META-INF/services), so that
 * the packager writes them and the importer reads them as archives rather than folders.
 */
public final class DarDriverService extends FsDriverService {

    private static final Map<FsScheme, FsDriver> DRIVERS = newMap(new Object[][] {
            { "dar", new JarDriver(IOPoolLocator.SINGLETON) }
    });

    @Override
    public Map<FsScheme, FsDriver> get() {
        return DRIVERS;
    }
}
