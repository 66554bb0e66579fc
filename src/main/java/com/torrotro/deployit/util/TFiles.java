package com.torrotro.deployit.util;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrueZIP helpers.
 */
public final class TFiles {

    private TFiles() {
    }

    /**
     * Unmounts the archive that holds file (or file itself when it is an archive), so its changes are written and its
     * handles released. Does nothing for a path outside any archive; a failure is only logged.
     */
    public static void umountQuietly(TFile file) {
        TFile archive = file.getTopLevelArchive();
        if (archive == null) {
            return;
        }
        try {
            TVFS.umount(archive);
        } catch (FsSyncException e) {
            logger.warn("Could not unmount archive {}", archive, e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(TFiles.class);
}
