/*
 * Picks the current session's id and fills that session's log file from logcat. start records the
 * file in the volatile sFile, then runs a daemon thread. That thread starts logcat filtered to
 * this process's pid and appends everything it prints, flushing after each read. file() returns
 * the recorded path so other code can tell which log is current, and it returns null until start
 * has run. Failures to launch logcat are only logged as a warning.
 */
package br.eltaza;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Log da sessao atual: files/sessions/session-&lt;id&gt;.log, copiado do logcat deste processo.
 * O upload de logs antigos pula este arquivo enquanto a sessao dura.
 */
final class SessionLog {
    private static final String TAG = "SessionLog";
    private static volatile File sFile;

    private SessionLog() {}

    /** Id gravado pelo nativo em files/current-session.id; sem ele, um id tirado do relogio. */
    static String nativeSessionId(Activity a) {
        String id = AssetUpdater.readNativeId(a, "current-session.id");
        // An empty id from the file means the engine wrote none, and milliseconds since the epoch
        // are used instead.
        return id.isEmpty() ? Long.toString(System.currentTimeMillis()) : id;
    }

    /** Torna session-&lt;id&gt;.log o log atual e copia o logcat do processo nele, numa thread daemon. */
    static void start(Activity a, String id) {
        File dir = new File(a.getFilesDir(), "sessions");
        dir.mkdirs();
        final File f = new File(dir, "session-" + id + ".log");
        // sFile is set before the thread starts, so file() names the new log even when logcat
        // fails.
        sFile = f;
        Thread t = new Thread(() -> {
            // Append mode keeps the lines already written to a log with the same id.
            try (OutputStream out = new FileOutputStream(f, true)) {
                Process p = new ProcessBuilder("logcat", "-v", "time",
                        "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
                try (InputStream in = p.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        // Flushing every chunk keeps the file current if the process dies.
                        out.flush();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "logcat nao iniciou: " + e.getMessage());
            }
        }, "mu-session-log");
        // As a daemon, the endless logcat read does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** O log da sessao atual; null antes de start. */
    static File file() {
        return sFile;
    }
}
