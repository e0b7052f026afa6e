package br.eltaza;

import android.app.Activity;

import java.io.File;

/** Runs one segment of the zip Range download. */
public final class AssetDownloadTask implements Runnable {
    public AssetDownloadTask(Activity a, String url, File part, long start, long end,
                      java.util.concurrent.atomic.AtomicLong dl, long totalZipBytes,
                      java.util.concurrent.atomic.AtomicInteger lastPct,
                      java.util.concurrent.atomic.AtomicBoolean noRange,
                      java.util.concurrent.atomic.AtomicBoolean failed) {
        activity = a;
        this.url = url;
        this.part = part;
        this.start = start;
        this.end = end;
        this.dl = dl;
        this.totalZipBytes = totalZipBytes;
        this.lastPct = lastPct;
        this.noRange = noRange;
        this.failed = failed;
    }

    /** Parent activity. */
    public final Activity activity;
    public final String url;
    /** Segment start. */
    public final long start;
    /** Segment end. */
    public final long end;
    public final java.util.concurrent.atomic.AtomicInteger lastPct;
    public final java.util.concurrent.atomic.AtomicBoolean noRange;
    public final java.util.concurrent.atomic.AtomicBoolean failed;
    /** Temporary zip file. */
    public final File part;
    /** Total bytes of all packages in the plan. */
    public final long totalZipBytes;
    /** Shared downloaded-bytes counter across worker threads. */
    public final java.util.concurrent.atomic.AtomicLong dl;

    @Override
    public void run() {
        // The atomics are shared by reference with the other segment tasks. Progress and the
        // no-Range and failure flags are read and written there, not kept in this task.
        AssetUpdater.downloadZipSegment(activity, url, part, start, end, dl, totalZipBytes, lastPct, noRange, failed);
    }
}
