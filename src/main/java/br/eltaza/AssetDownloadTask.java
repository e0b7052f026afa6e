package br.eltaza;

import android.app.Activity;

import java.io.File;

/** Runs one segment of the zip Range download. */
public final class AssetDownloadTask implements Runnable {
    /**
     * The parameter names do not match the fields: from is stored in size and to in limit. run
     * passes them on as the segment start and end.
     */
    public AssetDownloadTask(Activity a, String dest, File tmp, long from, long to,
                      java.util.concurrent.atomic.AtomicLong doneRef, long totalSize,
                      java.util.concurrent.atomic.AtomicInteger failRef,
                      java.util.concurrent.atomic.AtomicBoolean abortRef,
                      java.util.concurrent.atomic.AtomicBoolean revivedRef) {
        activity = a;
        name = dest;
        file = tmp;
        size = from;
        limit = to;
        downloaded = doneRef;
        total = totalSize;
        attempts = failRef;
        cancelled = abortRef;
        running = revivedRef;
    }

    /** Parent activity. */
    public final Activity activity;
    public final String name;
    /** Segment start. */
    public final long size;
    /** Segment end. */
    public final long limit;
    public final java.util.concurrent.atomic.AtomicInteger attempts;
    public final java.util.concurrent.atomic.AtomicBoolean cancelled;
    public final java.util.concurrent.atomic.AtomicBoolean running;
    /** Temporary zip file. */
    public final File file;
    /** Total zip size. */
    public final long total;
    /** Shared downloaded-bytes counter across worker threads. */
    public final java.util.concurrent.atomic.AtomicLong downloaded;

    @Override
    public void run() {
        // The atomics are shared by reference with the other segment tasks. Progress, failure
        // count and abort state are read and written there, not kept in this task.
        AssetUpdater.downloadZipSegment(activity, name, file, this.size, this.limit, downloaded, total, attempts, cancelled, running);
    }
}
