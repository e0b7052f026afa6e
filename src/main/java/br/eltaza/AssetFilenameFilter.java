/*
 * Adapts AssetUpdater.isSessionLogFile to FilenameFilter, so directory listings can be filtered by
 * that same rule.
 */
package br.eltaza;

import java.io.File;
import java.io.FilenameFilter;

/** FilenameFilter that delegates to AssetUpdater.isSessionLogFile. */
public final class AssetFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return AssetUpdater.isSessionLogFile(dir, name);
    }
}
