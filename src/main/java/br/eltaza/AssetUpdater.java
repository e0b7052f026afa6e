/*
 * Runs the app's asset update and its crash reporting on one background thread. checkAndUpdate
 * first uploads what earlier sessions left behind: crash, stuck and hang files, system exit
 * records and gzipped session logs, all sent to a /api/crash endpoint derived from the discovery
 * URL. It then resolves a signature-checked update URL, asks /api/update/check, and installs
 * either signed zip packages (a full package, then deltas) or single files verified by CRC32.
 * Progress reaches native code through cbProgress, cbComplete and cbError, and reaches the
 * notification service through the main-thread handler. The installed version lives in
 * SharedPreferences and is written only after content has landed, while static fields carry beacon
 * context and the last out-of-space figures between calls.
 */
package br.eltaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import br.eltaza.client.BuildConfig;
import br.eltaza.client.MuNativeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUpdater {

    private static final String TAG         = "AssetUpdater";
    private static final String ASSETS_SUBDIR = "assets";
    /**
     * Package-visible preferences file shared by the updater. It holds the installed asset
     * version, the exit-record snapshot and the signed update-URL cache, all opened with
     * MODE_PRIVATE.
     */
    static final String PREFS_NAME = "MuOnlinePrefs";
    /**
     * Written only by saveVersion. checkAndUpdate reads it with the native-reported version as
     * default, so that value matters only before the first save; the report builders read it with
     * an empty default.
     */
    private static final String PREF_VERSION = "assetVersion";
    /**
     * Newest ApplicationExitInfo timestamp already handled. uploadExitReasons skips every exit at
     * or before it and moves it forward only after a fully sent batch.
     */
    private static final String PREF_LAST_EXIT_TS = "lastExitReasonTs";

    // Cache assinado da update URL (network-first com fallback)
    private static final String UU_URL       = "uu_url";
    /**
     * These keys are written as one batch by resolveUpdateUrl when a newly verified URL arrives.
     * On the next run the cached entry counts only if the stored license equals the current one
     * and nativeVerifyUpdateUrl accepts the stored url, issued time and sig.
     */
    private static final String UU_ETAG      = "uu_etag";
    private static final String UU_FETCHED   = "uu_fetched";
    private static final String UU_TTL       = "uu_ttl";
    private static final String UU_ISSUED    = "uu_issued";
    private static final String UU_SIG       = "uu_sig";
    private static final String UU_LICENSE   = "uu_license";

    // JNI -> Android UI
    public static native void nativeOnProgress(int percent, String status);
    /**
     * Each native callback is reached only through cbProgress, cbComplete or cbError, which drop
     * the call once MuNativeActivity.sDestroyed is set.
     */
    public static native void nativeOnComplete();
    public static native void nativeOnError(String message);

    // JNI -> native crypto
    public static native boolean nativeVerifyUpdateUrl(String licenseId, String updateUrl,
                                                       long issuedAt, String sig);
    /** Verifica a assinatura do packages.json antes do parse. */
    public static native boolean nativeVerifyManifestSig(byte[] manifestBytes, String sigBase64);

    /**
     * 256 KiB. Every download, CRC pass and extraction allocates its own buffer of this size, so
     * parallel tasks never share one.
     */
    private static final int BUFFER_SIZE     = 256 * 1024;
    private static final int MAX_FILE_RETRIES = 4;      // tentativas por arquivo (inclui a 1a)
    private static final int MAX_PASSES       = 6;      // passadas totais sobre a fila de falhos
    /**
     * Pause between per-file passes in doCheckAndUpdate; no pause follows the last pass.
     */
    private static final long PASS_DELAY_MS   = 3000L;
    /**
     * Thread count of the executor that downloadPass builds for each per-file pass.
     */
    private static final int PARALLEL_DOWNLOADS = 3;
    private static final long RETRY_BASE_MS   = 700L;    // backoff: 700ms * 2^(tentativa-1)
    /**
     * Also used as the read timeout in uploadPendingCrash, and handed to StoreZipStreamer for
     * streamed installs.
     */
    private static final int CONNECT_TIMEOUT = 15_000;
    /**
     * Five minutes, for update downloads where large bodies can stall between reads; report posts
     * use 15 or 20 seconds instead.
     */
    private static final int READ_TIMEOUT    = 300_000;
    private static final int ZIP_PARALLEL    = 4;        // segmentos maximos no download paralelo do zip

    // Cache da Activity ativa (para a notification).
    private static Activity sNotificationActivity;

    // Contexto do ultimo envio de diagnostico, usado pelo sendBeacon.
    private static volatile Activity s_activity;
    /**
     * Set together with s_licenseId by uploadPendingCrash at the start of every update run.
     * sendBeacon stays silent while this or s_activity is null.
     */
    private static volatile String s_discoveryUrl;
    private static volatile String s_licenseId;

    /**
     * Paths under the assets dir that must exist even when the server says the client is current;
     * missingCriticalAsset checks them in order.
     */
    private static final String[] CRITICAL_ASSETS = { "player/player.md" };

    // Espaco pedido/livre na ultima falha por falta de espaco do zip-update (0 = sem falha).
    private static volatile long s_zipSpaceNeed = 0;
    /**
     * Both are reset at the start of each tryZipUpdate and set together when a package does not
     * fit. doCheckAndUpdate reads them to skip the baseline repair and to word the space error:
     * need 3221225472 with free 1288490189 reports 1.8 GB to free.
     */
    private static volatile long s_zipSpaceFree = 0;

    // Handler para atualizacao da notification no main thread.
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // Throttle de atualizacao da notification (min 1 s entre updates)
    private static long sLastNotifUpdate = 0;

    /**
     * Entry point.
     * Reads the installed version from SharedPreferences (don't trust cppVersion).
     * Runs on background thread.
     */
    public static void checkAndUpdate(final Activity activity,
                                      final String cppVersion,
                                      final String assetBasePath,
                                      final String licenseId,
                                      final String updateServerUrl,
                                      final String fallbackUrl,
                                      final String crashServerUrl) {
        // Daemon thread, so it does not hold the process open. The steps run strictly in order on
        // it while the caller returns at once, and any exception escaping them becomes a cbError
        // plus an update-error report.
        Thread thread = new Thread(() -> {
            // Endpoint de crash separado da URL de update; sem ele, usa a URL de update.
            final String crashDiscoveryUrl = (crashServerUrl != null && !crashServerUrl.isEmpty())
                    ? crashServerUrl : updateServerUrl;
            try {
                // Started before the uploads below; uploadPendingSessionLogs skips whatever file
                // SessionLog.file() names.
                SessionLog.start(activity, SessionLog.nativeSessionId(activity));
                // Relatorios pendentes da sessao anterior vao antes do update.
                uploadPendingCrash(activity, crashDiscoveryUrl, licenseId);
                // Its modification time bounds which exit record saidaAnteriorFoiNormal may use:
                // only exits at or before the last write of the marker.
                File stuckMarker = new File(activity.getFilesDir(), "stuck-pending.txt");
                // Se o sistema mostra que a saida anterior foi normal, o stuck e descartado.
                boolean sendStuck = true;
                // Below API 30 there is no exit history, so a stuck report is always sent. From
                // API 30 on, the report is dropped and the marker deleted only when the newest
                // main-process exit up to the marker time counts as noise per exitEhRuido.
                if (Build.VERSION.SDK_INT >= 30
                        && stuckMarker.exists()
                        && saidaAnteriorFoiNormal(activity, stuckMarker.lastModified())) {
                    sendStuck = false;
                    stuckMarker.delete();
                    android.util.Log.i(TAG, "stuck descartado: o jogador fechou o app (saida normal)");
                }
                if (sendStuck) {
                    uploadPendingDiag(activity, crashDiscoveryUrl, licenseId,
                            "stuck-pending.txt", "stuck");
                }
                // Hang reports are sent with no exit-history check.
                uploadPendingDiag(activity, crashDiscoveryUrl, licenseId,
                        "hang-pending.txt", "hang");
                uploadExitReasons(activity, crashDiscoveryUrl, licenseId);
                uploadPendingSessionLogs(activity, crashDiscoveryUrl, licenseId);

                // Returns the verified discovery answer, else the verified cache, else
                // fallbackUrl; null or empty here means fallbackUrl itself was missing.
                String serverUrl = resolveUpdateUrl(activity, updateServerUrl, licenseId, fallbackUrl);
                if (serverUrl == null || serverUrl.isEmpty()) {
                    android.util.Log.e(TAG, "Sem URL de update (licenseId vazio e fallback vazio)");
                    cbError("Update server nao configurado");
                    return;
                }
                // Every trailing slash is removed, so "base//" becomes "base" and appending
                // "/api/update/check" never doubles the separator.
                while (serverUrl.endsWith("/")) {
                    serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
                }

                // The saved version wins; cppVersion is only the default when nothing has been
                // saved yet.
                String installed = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                        .getString(PREF_VERSION, cppVersion);
                android.util.Log.i(TAG, "Installed version: " + installed
                        + " (C++ reported: " + cppVersion + ")");

                // All manifest and zip paths resolve under assetBasePath/assets.
                String destDir = assetBasePath + File.separator + ASSETS_SUBDIR;
                doCheckAndUpdate(activity, serverUrl, installed, destDir);

            } catch (Exception e) {
                android.util.Log.e(TAG, "Unexpected error", e);
                cbError("Unexpected error: " + e.getMessage());
                // Reporta a falha do update ao endpoint de crash.
                reportUpdateError(activity, crashDiscoveryUrl, licenseId, e.getMessage());
            }
        }, "AssetUpdater");
        thread.setDaemon(true);
        thread.start();
    }

    /** Deriva base+/api/crash do discoveryUrl (mesmo host e porta). Null se nao achar. */
    private static String crashEndpointFrom(String discoveryUrl) {
        try {
            if (discoveryUrl == null || discoveryUrl.isEmpty()) return null;
            URL u = new URL(discoveryUrl);
            String proto = u.getProtocol();
            String host  = u.getHost();
            int port     = u.getPort();
            String base  = proto + "://" + host + (port > 0 ? (":" + port) : "");
            return base + "/api/crash";
        } catch (Exception e) {
            return null;
        }
    }

    /** POST JSON sincrono. Devolve true em 2xx. */
    private static boolean postReport(String endpoint, JSONObject body) {
        // Runs synchronously on the caller's thread. Every failure, from a connect error to a
        // non-2xx code, yields false, which callers read as keep-for-retry.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            android.util.Log.w(TAG, "postReport: " + e.getMessage());
            return false;
        }
    }

    /** Monta o corpo comum dos relatorios (device/abi/versao/emulator + backtrace). */
    private static JSONObject buildReportBody(Activity activity, String licenseId, String kind,
                                              String text) throws JSONException {
        // Shared by uploadPendingDiag, uploadExitReasons and sendBeacon. The emulator flag is set
        // by any x86 ABI or by the presence of any of the four listed system library files.
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("androidVersion", Build.VERSION.RELEASE);
        body.put("sdkInt", Build.VERSION.SDK_INT);
        String[] abis = Build.SUPPORTED_ABIS;
        body.put("abi", (abis != null && abis.length > 0) ? abis[0] : "?");
        body.put("abiList", abis != null ? TextUtils.join(",", abis) : "");
        boolean emu = false;
        if (abis != null) for (String a : abis)
            if (a != null && a.startsWith("x86")) { emu = true; break; }
        if (!emu) if (new File("/system/lib/libhoudini.so").exists()
                   || new File("/system/lib64/libhoudini.so").exists()
                   || new File("/system/lib/libndk_translation.so").exists()
                   || new File("/system/lib64/libndk_translation.so").exists())
                   emu = true;
        body.put("emulator", emu);
        body.put("appVersion", appVersionName(activity));
        body.put("buildId", nativeBuildId(activity));
        body.put("assetVersion",
                activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                        .getString(PREF_VERSION, ""));
        body.put("license", licenseId == null ? "" : licenseId);
        String buildId = nativeBuildId(activity);
        // The backtrace gets the build id (when one exists) and the git SHA as a prefix, while
        // sessionId is parsed from the original text, not the prefixed one.
        body.put("backtrace", (!buildId.isEmpty() ? "build=" + buildId + "\n" : "")
                + "git=" + BuildConfig.GIT_SHA + "\n" + text);
        body.put("sessionId", parseSession(text));
        return body;
    }

    /** Monta o metadata comum (device/abi/versao/emulator) e dispara
     *  POST com backtrace = mensagem da excecao. Tag "[UPDATE ERROR]"
     *  pra ficar obvio que veio do Java. */
    private static void reportUpdateError(Activity activity, String discoveryUrl, String licenseId, String msg) {
        try {
            // Builds the same device fields inline rather than through buildReportBody, so there
            // is no sessionId and the backtrace is only the tagged message. The response code is
            // only logged and nothing is stored for later; a null endpoint or any exception also
            // just logs.
            String endpoint = crashEndpointFrom(discoveryUrl);
            if (endpoint == null) {
                android.util.Log.w(TAG, "update-error: sem endpoint (discoveryUrl vazio)");
                return;
            }
            String installed = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                    .getString(PREF_VERSION, "");
            JSONObject body = new JSONObject();
            body.put("kind", "update-error");
            body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("androidVersion", Build.VERSION.RELEASE);
            body.put("sdkInt", Build.VERSION.SDK_INT);
            String[] abis = Build.SUPPORTED_ABIS;
            body.put("abi", (abis != null && abis.length > 0) ? abis[0] : "?");
            body.put("abiList", abis != null ? TextUtils.join(",", abis) : "");
            boolean emu = false;
            if (abis != null) for (String a : abis)
                if (a != null && a.startsWith("x86")) { emu = true; break; }
            if (!emu) if (new File("/system/lib/libhoudini.so").exists()
                       || new File("/system/lib64/libhoudini.so").exists()
                       || new File("/system/lib/libndk_translation.so").exists()
                       || new File("/system/lib64/libndk_translation.so").exists())
                       emu = true;
            body.put("emulator", emu);
            body.put("appVersion", appVersionName(activity));
            body.put("buildId", nativeBuildId(activity));
            body.put("assetVersion", installed);
            body.put("license", licenseId != null ? licenseId : "");
            body.put("backtrace", "[UPDATE ERROR] " + (msg != null ? msg : "(sem mensagem)"));
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            android.util.Log.i(TAG, "update-error report HTTP " + code + ": " + msg);
        } catch (Exception e) {
            android.util.Log.w(TAG, "reportUpdateError: " + e.getMessage());
        }
    }

    /**
     * Crash diagnostics: le files/crash-pending.txt e POSTA pro endpoint
     * /api/crash. Em caso de sucesso, o arquivo eh apagado pra nao
     * re-enviar na proxima abertura; em falha fica no lugar pra proxima sessao.
     */
    private static void uploadPendingCrash(Activity activity, String discoveryUrl, String licenseId) {
        try {
            // Guarda o contexto pro sendBeacon.
            s_activity = activity;
            s_discoveryUrl = discoveryUrl;
            s_licenseId = licenseId;
            File pending = new File(activity.getFilesDir(), "crash-pending.txt");
            // A missing or empty file means nothing to send and nothing to delete.
            if (!pending.exists() || pending.length() == 0) return;

            StringBuilder sb = new StringBuilder();
            try (FileInputStream fis = new FileInputStream(pending)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
            }

            String endpoint = crashEndpointFrom(discoveryUrl);
            if (endpoint == null) {
                android.util.Log.w(TAG, "crash: sem endpoint (discoveryUrl vazio)");
                return; // mantem no lugar pra proxima sessao
            }

            // "java-crash" when the file starts with the tag that installJavaCrashHandler writes;
            // any other content is sent as "crash".
            String crashKind = sb.toString().startsWith("[JAVA CRASH]") ? "java-crash" : "crash";
            JSONObject body = new JSONObject();
            body.put("kind", crashKind);
            body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("androidVersion", Build.VERSION.RELEASE);
            body.put("sdkInt", Build.VERSION.SDK_INT);
            String[] abis = Build.SUPPORTED_ABIS;
            body.put("abi", (abis != null && abis.length > 0) ? abis[0] : "?");
            body.put("abiList", abis != null ? TextUtils.join(",", abis) : "");
            boolean emu = false;
            if (abis != null) for (String a : abis)
                if (a != null && a.startsWith("x86")) { emu = true; break; }
            if (!emu) if (new File("/system/lib/libhoudini.so").exists()
                       || new File("/system/lib64/libhoudini.so").exists()
                       || new File("/system/lib/libndk_translation.so").exists()
                       || new File("/system/lib64/libndk_translation.so").exists())
                       emu = true;
            body.put("emulator", emu);

            body.put("appVersion", appVersionName(activity));
            body.put("buildId", nativeBuildId(activity));
            body.put("assetVersion",
                    activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                            .getString(PREF_VERSION, ""));
            body.put("license", licenseId != null ? licenseId : "");
            body.put("backtrace", sb.toString());

            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            // The 15 s connect timeout also serves as the read timeout here.
            conn.setReadTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            conn.disconnect();

            // Only a 2xx deletes the file; any other code or an exception leaves it for the next
            // launch.
            if (code >= 200 && code < 300) {
                pending.delete();
                android.util.Log.i(TAG, "crash report enviado (" + sb.length() + " bytes) -> apagado");
            } else {
                android.util.Log.w(TAG, "crash report HTTP " + code + " \u2014 mantem pra retry");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "uploadPendingCrash: " + e.getMessage());
        }
    }

    /**
     * Mesmo formato de uploadPendingCrash, mas generico sobre (arquivo local, kind):
     * le files/<pendingName> e POSTa pro /api/crash. Apaga o arquivo em caso de sucesso.
     */
    public static void uploadPendingDiag(Activity activity, String discoveryUrl, String licenseId,
                                         String pendingName, String kind) {
        try {
            // Used here for the stuck and hang files. Same keep-on-failure rule as
            // uploadPendingCrash, but the body comes from buildReportBody and so also carries
            // sessionId.
            File pending = new File(activity.getFilesDir(), pendingName);
            if (!pending.exists() || pending.length() == 0) return;

            StringBuilder sb = new StringBuilder();
            try (FileInputStream fis = new FileInputStream(pending)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
            }

            String endpoint = crashEndpointFrom(discoveryUrl);
            if (endpoint == null) {
                return; // mantem no lugar pra proxima sessao
            }

            if (postReport(endpoint, buildReportBody(activity, licenseId, kind, sb.toString()))) {
                pending.delete();
                android.util.Log.i(TAG, kind + " report enviado (" + sb.length()
                        + " bytes) -> apagado");
            } else {
                android.util.Log.w(TAG, kind + " report \u2014 mantem pra retry");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "uploadPendingDiag(" + pendingName + "): " + e.getMessage());
        }
    }

    /** Extrai o valor de "session=" (ate o fim da linha) do texto do relatorio. */
    private static String parseSession(String trace) {
        // Only the first "session=" is used. For "x\nsession=42 \ny" it returns "42": the 8
        // characters of the key are skipped, the value runs to the next newline or to the end, and
        // is trimmed.
        if (trace == null) return "";
        int si = trace.indexOf("session=");
        if (si < 0) return "";
        int end = trace.indexOf('\n', si);
        return trace.substring(si + 8, end < 0 ? trace.length() : end).trim();
    }

    /**
     * Saidas que nao sao anomalia: restart de outro processo do app,
     * saida pedida pelo usuario/propria, e kill em background (importancia
     * cached ou pior) por low-memory ou outro motivo.
     */
    @TargetApi(30)
    private static boolean exitEhRuido(Activity a, ApplicationExitInfo info) {
        // REASON_OTHER from another process of the package is noise whatever its importance. For
        // the main process, OTHER and LOW_MEMORY are noise only at IMPORTANCE_CACHED or above,
        // that is, once the app was already a cached background process. Crashes, ANRs, signals
        // and every other reason are never noise.
        int reason = info.getReason();
        if (reason == ApplicationExitInfo.REASON_OTHER
                && !a.getPackageName().equals(info.getProcessName())) {
            return true;
        }
        if (reason == ApplicationExitInfo.REASON_USER_REQUESTED
                || reason == ApplicationExitInfo.REASON_USER_STOPPED
                || reason == ApplicationExitInfo.REASON_EXIT_SELF) return true;
        return (reason == ApplicationExitInfo.REASON_OTHER
                || reason == ApplicationExitInfo.REASON_LOW_MEMORY)
                && info.getImportance() >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    }

    /**
     * Returns true only when an exit record shows the previous run ended as noise. No service, no
     * records, no main-process exit before the marker, or any throwable all give false, so the
     * stuck report is sent.
     */
    @TargetApi(30)
    private static boolean saidaAnteriorFoiNormal(Activity a, long stuckModified) {
        try {
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ApplicationExitInfo> todos =
                    SdkCompat.getExitReasons(am, a.getPackageName());
            if (todos == null || todos.isEmpty()) return false;
            // Saida mais recente do processo principal ate o momento do stuck-pending.
            // Nada encontrado -> nao da pra provar saida normal -> envia.
            ApplicationExitInfo ultima = null;
            String pkg = a.getPackageName();
            for (ApplicationExitInfo x : todos) {
                if (!pkg.equals(x.getProcessName())) continue;
                // File.lastModified gives 0 when the time is unknown; then no time bound applies
                // and the newest main-process exit is taken.
                if (stuckModified > 0 && x.getTimestamp() > stuckModified) continue;
                if (ultima == null || x.getTimestamp() > ultima.getTimestamp()) ultima = x;
            }
            if (ultima == null) return false;
            return exitEhRuido(a, ultima);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "saidaAnteriorFoiNormal: " + t);
            return false;
        }
    }

    /**
     * Envia as saidas do processo registradas pelo sistema desde o ultimo envio
     * (snapshot em "lastExitReasonTs"), pulando as que sao ruido.
     */
    @TargetApi(30)
    private static void uploadExitReasons(Activity a, String discoveryUrl, String licenseId) {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            String endpoint = crashEndpointFrom(discoveryUrl);
            if (endpoint == null) return;

            SharedPreferences prefs = a.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            // 0 on first use, so every exit the system still keeps counts as new.
            long lastTs = prefs.getLong(PREF_LAST_EXIT_TS, 0L);

            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;

            List<ApplicationExitInfo> exits = SdkCompat.getExitReasons(am, a.getPackageName());
            if (exits == null) return;

            // maxTs follows every new exit, noise included, so skipped noise also moves the
            // snapshot forward.
            long maxTs = lastTs;
            // One failed post keeps the snapshot where it was, so the whole batch of new exits is
            // considered again on the next launch.
            boolean enviou = true;
            for (ApplicationExitInfo info : exits) {
                long ts = info.getTimestamp();
                if (ts <= lastTs) continue;          // ja conhecida
                if (ts > maxTs) maxTs = ts;

                int reason = info.getReason();
                if (exitEhRuido(a, info)) continue;

                StringBuilder body = new StringBuilder();
                body.append("[EXIT] ").append(exitReasonName(reason))
                    .append(" status=").append(info.getStatus())
                    .append(" importance=").append(info.getImportance())
                    .append(" pss=").append(info.getPss()).append("kB")
                    .append(" rss=").append(info.getRss()).append("kB");
                body.append("\ndesc=").append(info.getDescription());
                body.append("\nprocess=").append(info.getProcessName());
                body.append("\n");

                // The attached text is what a single read returns, at most 64 KiB. Read errors are
                // ignored and the report goes out without the trace.
                if (reason == ApplicationExitInfo.REASON_ANR) {
                    // Primeiro bloco (ate 64KB) do trace do ANR.
                    InputStream is = null;
                    try {
                        is = info.getTraceInputStream();
                        if (is != null) {
                            byte[] buf = new byte[65536];
                            int n = is.read(buf);
                            if (n > 0) {
                                body.append("\n[ANR TRACE]\n").append(new String(buf, 0, n, "UTF-8"));
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally { if (is != null) try { is.close(); } catch (Throwable ignored) {} }
                } else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    // Tombstone binario: so as strings legiveis.
                    InputStream is = null;
                    try {
                        is = info.getTraceInputStream();
                        if (is != null) {
                            // The native trace is binary, so only its printable runs are attached,
                            // through tombstoneStrings.
                            body.append("\n[TOMBSTONE]\n").append(tombstoneStrings(is));
                        }
                    } catch (Throwable ignored) {
                    } finally { if (is != null) try { is.close(); } catch (Throwable ignored) {} }
                }

                // Each non-noise exit becomes its own "exit-reason" post.
                if (!postReport(endpoint, buildReportBody(a, licenseId, "exit-reason", body.toString()))) enviou = false;
            }

            // Atualiza o snapshot so se houve entries novas e todas foram enviadas.
            if (maxTs != lastTs && enviou) {
                prefs.edit().putLong(PREF_LAST_EXIT_TS, maxTs).apply();
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "uploadExitReasons: " + t);
        }
    }

    @TargetApi(30)
    private static String exitReasonName(int reason) {
        // Names used in the "[EXIT]" line; a code not listed prints as "reason-" plus the number,
        // e.g. "reason-99".
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:              return "ANR";
            case ApplicationExitInfo.REASON_CRASH:            return "CRASH_JAVA";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:     return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:  return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:   return "INIT_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:       return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_SIGNALED:         return "SIGNALED";
            case ApplicationExitInfo.REASON_OTHER:            return "OTHER";
            case ApplicationExitInfo.REASON_UNKNOWN:          return "UNKNOWN";
            default:                                          return "reason-" + reason;
        }
    }

    /** Extrai as sequencias imprimiveis (>= 6 chars) de um tombstone, limitado em tamanho. */
    private static String tombstoneStrings(InputStream in) throws IOException {
        // Reads at most 512 KiB of input and stops early once the output reaches 48 KiB. Bytes 32
        // to 126 build a run and any other byte ends it; a run of six or more characters is
        // written as one line unless it equals the last line written.
        StringBuilder out = new StringBuilder();
        StringBuilder run = new StringBuilder();
        byte[] buf = new byte[8192];
        String last = null;
        int total = 0;
        while (total < 524288 && out.length() < 49152) {
            int n = in.read(buf);
            if (n <= 0) break;
            total += n;
            for (int i = 0; i < n; i++) {
                int b = buf[i] & 0xff;
                if (b >= 32 && b < 127) {
                    run.append((char) b);
                } else {
                    // For input "abcdefg", a zero byte, "abcdefg", a zero byte, the output holds
                    // "abcdefg" once; "abc" followed by a zero byte is dropped as too short.
                    if (run.length() >= 6) {
                        String s = run.toString();
                        if (!s.equals(last)) {
                            out.append(s);
                            out.append('\n');
                            last = s;
                        }
                    }
                    run.setLength(0);
                }
            }
        }
        // A run still open at the end of input is flushed without the duplicate check.
        if (run.length() >= 6) {
            out.append(run);
            out.append('\n');
        }
        // One long run can overshoot the 48 KiB limit, so the output is cut back to exactly that
        // length.
        if (out.length() > 49152) out.setLength(49152);
        return out.toString();
    }

    /** Helper inline pra ler versao do package. */
    private static String appVersionName(Activity a) {
        // Any failure of the package lookup gives "?".
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    public static void uploadPendingSessionLogs(Activity a, String discoveryUrl, String licenseId) {
        try {
            // Derives the session-log endpoint by swapping the "/api/crash" suffix for
            // "/api/session-log" on the same base; no usable discovery URL means no upload.
            String crashEnd = crashEndpointFrom(discoveryUrl);
            // crashEndpointFrom devolve <base>/api/crash; trocamos sufixo por /api/session-log
            if (crashEnd == null || !crashEnd.endsWith("/api/crash")) return;
            String endpoint = crashEnd.substring(0, crashEnd.length() - "/api/crash".length()) + "/api/session-log";

            File sessionDir = new File(a.getFilesDir(), "sessions");
            File[] sessionFiles = sessionDir.listFiles(new AssetFilenameFilter());
            // listFiles returns null when the sessions directory does not exist, which ends the
            // upload quietly.
            if (sessionFiles == null) return;
            File currentSessionLog = SessionLog.file();

            // Device fields are computed once and reused for every file's headers.
            String device = Build.MANUFACTURER + " " + Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;
            String[] abis = Build.SUPPORTED_ABIS;
            String abi = (abis != null && abis.length > 0) ? abis[0] : "?";
            boolean emu = false;
            if (abis != null) for (String x : abis) if (x != null && x.startsWith("x86")) { emu = true; break; }
            if (!emu) if (new File("/system/lib/libhoudini.so").exists() || new File("/system/lib64/libhoudini.so").exists()
                       || new File("/system/lib/libndk_translation.so").exists() || new File("/system/lib64/libndk_translation.so").exists()) emu = true;
            String appV = appVersionName(a);
            String assetV = a.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getString(PREF_VERSION, "");
            String lic = licenseId != null ? licenseId : "";

            for (File f : sessionFiles) {
                // Nao manda/apaga o log da sessao atual.
                if (currentSessionLog != null && f.getAbsolutePath().equals(currentSessionLog.getAbsolutePath())) continue;
                // Empty logs are deleted without a request.
                if (f.length() == 0) { f.delete(); continue; }
                String name = f.getName();
                // Assumes the "session-<id>.log" form: "session-abc123.log" loses its 8-character
                // prefix and its 4-character suffix to give "abc123".
                String sessionId = name.substring(8, name.length() - 4);
                // Deleted only after a 2xx; a failed upload stays for the next launch.
                if (postSessionLog(endpoint, f, sessionId, device, androidVersion, abi, appV, assetV, lic, emu)) {
                    f.delete();
                }
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "uploadPendingSessionLogs: " + t.getMessage());
        }
    }

    static boolean isSessionLogFile(File dir, String name) {
        // The directory argument is ignored; only the "session-" prefix and the ".log" suffix
        // matter.
        return name.startsWith("session-") && name.endsWith(".log");
    }

    private static boolean postSessionLog(String endpoint, File logFile, String sessionId,
                                          String device, String androidVersion, String abi,
                                          String appVersion, String assetVersion,
                                          String licenseId, boolean emu) {
        HttpURLConnection conn = null;
        try {
            // The log is gzipped on the fly into a chunked body, so the file is never held in
            // memory and no Content-Length is needed. All metadata travels in X- headers passed
            // through hdr.
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(20_000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/gzip");
            conn.setRequestProperty("X-Session-Id",     hdr(sessionId));
            conn.setRequestProperty("X-Device",         hdr(device));
            conn.setRequestProperty("X-Android-Version",hdr(androidVersion));
            conn.setRequestProperty("X-Abi",            hdr(abi));
            conn.setRequestProperty("X-App-Version",    hdr(appVersion));
            conn.setRequestProperty("X-Asset-Version",  hdr(assetVersion));
            conn.setRequestProperty("X-License",        hdr(licenseId));
            conn.setRequestProperty("X-Reason",         "unknown");
            conn.setRequestProperty("X-Emulator",       emu ? "1" : "0");
            conn.setDoOutput(true);
            // 0 lets HttpURLConnection pick its default chunk size.
            conn.setChunkedStreamingMode(0);

            try (OutputStream os = conn.getOutputStream();
                 GZIPOutputStream gz = new GZIPOutputStream(os);
                 FileInputStream fis = new FileInputStream(logFile)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = fis.read(buf)) != -1) gz.write(buf, 0, n);
                // finish writes the gzip trailer before the streams close and the response code is
                // read.
                gz.finish();
            }

            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            android.util.Log.w(TAG, "postSessionLog: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Sanitiza valor de header HTTP trocando control chars (inclui CRLF) e
     *  nao-ASCII por '_'. Evita header injection e IllegalArgumentException
     *  do setRequestProperty. */
    private static String hdr(String v) {
        // Each control character and each char at or above 0x7F becomes "_": "a\r\nb" turns into
        // "a__b", and an accented letter into "_". Null becomes the empty string.
        if (v == null) return "";
        StringBuilder s = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < 0x20 || c >= 0x7F) c = '_';
            s.append(c);
        }
        return s.toString();
    }

    /** Le o build-id gravado em files/current-build.id. Retorna "" se o arquivo
     *  ainda nao existe. */
    private static String nativeBuildId(Activity a) {
        return readNativeId(a, "current-build.id");
    }

    /** Le um id gravado pelo nativo em files/&lt;name&gt;. Retorna "" se o arquivo ainda nao existe. */
    static String readNativeId(Activity a, String name) {
        // Reads at most 64 bytes in one read and trims them; a missing file or any throwable
        // yields an empty string.
        try {
            File f = new File(a.getFilesDir(), name);
            if (!f.exists()) return "";
            byte[] buf = new byte[64];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(buf);
            in.close();
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
        } catch (Throwable t) { return ""; }
    }

    /** Grava o stack trace de uma excecao Java nao tratada em crash-pending.txt
     *  e repassa ao handler anterior. */
    public static void installJavaCrashHandler(Activity activity) {
        // s_activity is set here so that a later beacon can build reports, though sendBeacon also
        // needs s_discoveryUrl from uploadPendingCrash. The previous default handler is captured
        // first and is always called last.
        s_activity = activity;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                String text = "[JAVA CRASH] thread=" + (thread != null ? thread.getName() : "?")
                        + "\n" + android.util.Log.getStackTraceString(e);
                // FileOutputStream without append replaces any crash report still pending, so only
                // the latest Java crash is kept.
                File pending = new File(activity.getFilesDir(), "crash-pending.txt");
                try (FileOutputStream fos = new FileOutputStream(pending)) {
                    fos.write(text.getBytes("UTF-8"));
                }
            } catch (Throwable ignored) {}
            // Write failures are swallowed, so the previous handler, if any, still runs.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    /**
     * Inicia o UpdateService (notification de progresso).
     */
    private static void initNotification(Activity activity) {
        // Remembers the activity for dismissNotification. On API 33+ without the permission, it
        // asks for it and then blocks the calling update thread for 500 ms. The main-thread work
        // goes through ActivityTask with mode 0, which dismissNotification mirrors with mode 1.
        sNotificationActivity = activity;
        // Android 13+ (API 33): POST_NOTIFICATIONS e permissao de runtime.
        if (Build.VERSION.SDK_INT >= 33) {
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.util.Log.i(TAG, "Requesting POST_NOTIFICATIONS permission");
                activity.requestPermissions(
                        new String[]{ android.Manifest.permission.POST_NOTIFICATIONS },
                        1001);
                // Sleep curto da tempo pro popup responder.
                try { Thread.sleep(500); } catch (InterruptedException ignore) {}
            }
        }
        sMainHandler.post(new ActivityTask(activity, 0));
    }

    static void startUpdateService(Activity activity) {
        // API 26+ goes through startForegroundService. Any failure is only logged, so the update
        // goes on without a notification.
        try {
            Intent startIntent = new Intent(activity, UpdateService.class);
            startIntent.setAction(UpdateService.ACTION_START);
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(startIntent);
            } else {
                activity.startService(startIntent);
            }
            android.util.Log.i(TAG, "UpdateService started");
        } catch (Exception e) {
            android.util.Log.w(TAG, "Could not start UpdateService: " + e.getMessage());
        }
    }

    /**
     * Para o UpdateService.
     */
    private static void dismissNotification() {
        // The field is cleared before posting, so only the first call after initNotification posts
        // the stop task and later calls return at once.
        final Activity activity = sNotificationActivity;
        sNotificationActivity = null;
        if (activity == null) return;
        sMainHandler.post(new ActivityTask(activity, 1));
    }

    static void stopUpdateService(Activity activity) {
        try {
            Intent stopIntent = new Intent(activity, UpdateService.class);
            stopIntent.setAction(UpdateService.ACTION_STOP);
            // The stop request is delivered as a startService intent with ACTION_STOP; failures
            // are ignored.
            activity.startService(stopIntent);
        } catch (Exception e) {
            // Service may not be running — ignore
        }
    }

    /** Atualiza a notification no main thread, no maximo 1x por segundo (exceto 100%). */
    private static void updateNotification(final Activity activity, final int percent, final String text) {
        // Throttled on the wall clock: after an update at 1000 ms, a 40% update at 1500 ms is
        // dropped and one at 2000 ms goes out. 100% always passes, so the final state is never
        // lost to the throttle.
        long now = System.currentTimeMillis();
        if (now - sLastNotifUpdate < 1000L && percent < 100) return;
        sLastNotifUpdate = now;
        sMainHandler.post(() -> {
            try {
                Intent intent = new Intent(activity, UpdateService.class);
                intent.setAction(UpdateService.ACTION_PROGRESS);
                intent.putExtra(UpdateService.EXTRA_PERCENT, percent);
                intent.putExtra(UpdateService.EXTRA_TEXT, text == null ? "Downloading\u2026" : text);
                activity.startService(intent);
            } catch (Exception ignored) {}
        });
    }

    private static boolean uiGone() {
        // Once the native activity reports destroyed, every native callback is skipped while the
        // update keeps running.
        return MuNativeActivity.sDestroyed;
    }

    private static void cbProgress(int percent, String status) {
        if (!uiGone()) nativeOnProgress(percent, status);
    }

    private static void cbComplete() {
        if (!uiGone()) nativeOnComplete();
    }

    private static void cbError(String message) {
        if (!uiGone()) nativeOnError(message);
    }

    private static void saveVersion(Activity activity, String version) {
        // apply writes asynchronously, but in-process reads of the same preferences already see
        // the new value.
        activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit()
                .putString(PREF_VERSION, version).apply();
        android.util.Log.i(TAG, "Saved installed version: " + version);
    }

    /**
     * Resolve a update URL: consulta o discovery (network-first); se a resposta
     * vier com assinatura valida, atualiza o cache. Sem resposta valida, usa o
     * cache assinado e, por ultimo, a URL compilada.
     */
    private static String resolveUpdateUrl(Activity activity, String discoveryUrl,
                                           String licenseId, String fallbackUrl) {
        try {
            // With no license or no discovery URL, fallbackUrl is returned without any network
            // call.
            if (licenseId == null || licenseId.isEmpty()
                    || discoveryUrl == null || discoveryUrl.isEmpty()) {
                return fallbackUrl;
            }
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            String cachedLicense = prefs.getString(UU_LICENSE, "");
            String cachedUrl = prefs.getString(UU_URL, "");
            long cachedIssued = prefs.getLong(UU_ISSUED, 0L);
            String cachedSig = prefs.getString(UU_SIG, "");
            // Computed before the network call so that it can serve as the fail-open answer.
            boolean cacheValid = cachedLicense.equals(licenseId) && !cachedUrl.isEmpty()
                    && nativeVerifyUpdateUrl(licenseId, cachedUrl, cachedIssued, cachedSig);
            long now = System.currentTimeMillis() / 1000L;

            // The license is URL-encoded into the query; no ETag is sent.
            DiscoveryResp resp = httpGetDiscovery(
                    discoveryUrl + "?license=" + URLEncoder.encode(licenseId, "UTF-8"), null);
            if (resp != null && resp.status == 200 && resp.body != null) {
                JSONObject json = new JSONObject(resp.body);
                String updateUrl = json.optString("updateUrl", "");
                // ttl defaults to 3600 s, and a non-positive value is stored as 3600.
                long ttl = json.optLong("ttlSeconds", 3600L);
                long issuedAt = json.optLong("issuedAt", 0L);
                String sig = json.optString("sig", "");
                // A response is used only with a non-empty URL and sig, an issuedAt above zero and
                // a native signature match; otherwise control falls through to the cache.
                if (!updateUrl.isEmpty() && !sig.isEmpty() && issuedAt > 0L
                        && nativeVerifyUpdateUrl(licenseId, updateUrl, issuedAt, sig)) {
                    // An identical verified answer leaves the preferences untouched.
                    if (cacheValid && cachedUrl.equals(updateUrl) && cachedSig.equals(sig)) {
                        android.util.Log.i(TAG, "update URL confirmada (igual ao cache): " + updateUrl);
                    } else {
                        prefs.edit()
                                .putString(UU_URL, updateUrl)
                                .putLong(UU_FETCHED, now)
                                .putLong(UU_TTL, ttl > 0L ? ttl : 3600L)
                                .putString(UU_ETAG, resp.etag != null ? resp.etag : "")
                                .putLong(UU_ISSUED, issuedAt)
                                .putString(UU_SIG, sig)
                                .putString(UU_LICENSE, licenseId)
                                .apply();
                        android.util.Log.i(TAG, "update URL nova/atualizada (network-first): " + updateUrl);
                    }
                    return updateUrl;
                }
                android.util.Log.w(TAG, "assinatura da update URL invalida \u2014 fail-open pro cache");
            }
            // Reached on a non-200 status, a null response or a bad signature.
            if (cacheValid) {
                android.util.Log.i(TAG, "update URL (fail-open cache): " + cachedUrl);
                return cachedUrl;
            }
            android.util.Log.i(TAG, "update URL: fallback compilado");
            return fallbackUrl;
        } catch (Exception e) {
            // Any exception, including a malformed discovery body, returns fallbackUrl without
            // consulting the cache.
            android.util.Log.w(TAG, "resolveUpdateUrl falhou, fallback: " + e.getMessage());
        }
        return fallbackUrl;
    }

    private static DiscoveryResp httpGetDiscovery(String url, String etag) {
        HttpURLConnection conn = null;
        try {
            // Status and ETag are always filled, the body only on 200. null is returned only on an
            // exception, and resolveUpdateUrl then falls back to its cache.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("GET");
            if (etag != null && !etag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            DiscoveryResp resp = new DiscoveryResp();
            resp.status = conn.getResponseCode();
            resp.etag = conn.getHeaderField("ETag");
            if (resp.status == 200) {
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    StringBuilder sb = new StringBuilder();
                    int n;
                    while ((n = in.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
                    resp.body = sb.toString();
                }
            }
            return resp;
        } catch (Exception e) {
            android.util.Log.w(TAG, "httpGetDiscovery: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String httpGet(String url) throws Exception {
        // Any non-200 code throws with the code and the URL; the whole body is read as UTF-8 text.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("GET");
        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " for " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            StringBuilder sb = new StringBuilder();
            int n;
            while ((n = in.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    // ------------------------------------------------------------------
    // Internal implementation
    // ------------------------------------------------------------------

    private static void doCheckAndUpdate(Activity activity,
                                          String serverUrl,
                                          String installedVersion,
                                          String localRoot) throws Exception {
        // First pass, so forceRepair is false.
        doCheckAndUpdate(activity, serverUrl, installedVersion, localRoot, false);
    }

    /**
     * forceRepair: false na 1a passada. Se /check diz "em dia" mas falta/truncou um asset
     * critico (ou existe o marcador repair-needed.txt), zeramos a versao local e refazemos
     * UMA vez com forceRepair=true.
     */
    private static void doCheckAndUpdate(Activity activity,
                                          String serverUrl,
                                          String installedVersion,
                                          String localRoot,
                                          boolean forceRepair) throws Exception {

        android.util.Log.i(TAG, "check  client=" + installedVersion + "  server=" + serverUrl);
        cbProgress(0, "Connecting to update server\u2026");

        // The version string is appended as it is.
        String checkBase = serverUrl + "/api/update/check";
        String query = "?version=" + installedVersion;
        String body;
        try {
            body = httpGet(checkBase + query);
        } catch (Exception e) {
            android.util.Log.w(TAG, "/check falhou (" + e.getMessage()
                + ") -> tentando check.php");
            // Any failure of the first URL, network or HTTP, retries once on the ".php" variant;
            // if that also fails, the exception leaves doCheckAndUpdate.
            body = httpGet(checkBase + ".php" + query);
        }
        JSONObject json = new JSONObject(body);

        // No update reported: either finish here, or repair once when a critical asset is missing
        // or the repair-needed.txt marker exists.
        if (!json.optBoolean("has_update", false)) {
            File marker = new File(localRoot, "repair-needed.txt");
            // Both checks run only on the first pass, so the recursive repair call cannot recurse
            // again.
            String gap = forceRepair ? null : missingCriticalAsset(localRoot);
            if (gap == null && !forceRepair && marker.exists()) {
                gap = "marcador " + marker.getName();
            }
            if (gap != null) {
                // The marker is removed before the repair pass, whether or not that pass succeeds.
                marker.delete();
                android.util.Log.w(TAG, "Servidor diz 'em dia', mas falta " + gap
                    + " -- zerando a versao e refazendo a atualizacao");
                // Example: a 30-byte player/player.md makes gap "player/player.md", so version
                // 0.0.0 is saved and the check is repeated from version 0.0.0.
                saveVersion(activity, "0.0.0");
                cbProgress(0, "Repairing game files\u2026");
                doCheckAndUpdate(activity, serverUrl, "0.0.0", localRoot, true);
                return;
            }
            android.util.Log.i(TAG, "Up to date.");
            // Records the server's latest_version, or keeps the installed one when the field is
            // missing.
            saveVersion(activity, json.optString("latest_version", installedVersion));
            cbProgress(100, "Game is up to date");
            cbComplete();
            return;
        }

        String latestVersion = json.optString("latest_version", "?");
        android.util.Log.i(TAG, "Update available: " + latestVersion);
        cbProgress(5, "Update " + latestVersion + " found\u2026");

        // Monta a lista de arquivos a baixar.
        JSONArray  filesArray = json.optJSONArray("files");
        int totalNeeded;
        // totalNeeded is assigned inside the condition, only when files is present.
        if (filesArray == null || (totalNeeded = filesArray.length()) == 0) {
            cbProgress(100, "Nothing to download");
            cbComplete();
            return;
        }

        List<JSONObject> pending = new ArrayList<>();
        long totalBytes = 0;

        for (int i = 0; i < totalNeeded; i++) {
            JSONObject entry    = filesArray.getJSONObject(i);
            String     fileName = entry.getString("name");
            // Arquivos fora de data/ nao existem no cliente mobile.
            if (mobileLocalRel(fileName) == null) {
                android.util.Log.d(TAG, "Skip (nao-mobile): " + fileName);
                continue;
            }
            String     crc32    = entry.optString("crc32", "");
            String     relPath  = mobileLocalRel(fileName).replace("/", File.separator);
            File       local    = new File(localRoot, relPath);

            // Diff por CRC32 — pula arquivo local que ja bate com servidor.
            if (!crc32.isEmpty() && local.exists() && crc32MatchesFile(crc32, local)) {
                android.util.Log.d(TAG, "Skip (unchanged): " + fileName);
                continue;
            }
            pending.add(entry);
            // A missing size counts as 0, so progress is only as accurate as the manifest sizes.
            totalBytes += entry.optLong("size", 0);
        }

        if (pending.isEmpty()) {
            android.util.Log.i(TAG, "All files already up to date (CRC32 match).");
            cbProgress(100, "All files up to date");
            cbComplete();
            return;
        }

        // ZIP update (manifesto de pacotes). Sem o campo "packages" no /check,
        // tenta o packages.json estatico (so aceito com assinatura valida).
        JSONObject packages = json.optJSONObject("packages");
        // fetchPackagesFallback returns null when the static manifest is missing or its signature
        // fails, and the per-file path below is then used.
        if (packages == null) packages = fetchPackagesFallback(serverUrl, installedVersion);
        if (packages != null) {
            // plan is null when there is nothing to apply or when a needed full package is not
            // usable.
            List<JSONObject> plan = planZipUpdate(packages, installedVersion, latestVersion);
            if (plan != null && !plan.isEmpty()) {
                android.util.Log.i(TAG, "ZIP update: " + plan.size()
                        + " pacote(s) (full+deltas)");
                // On success tryZipUpdate has already saved the version and called cbComplete.
                if (tryZipUpdate(activity, serverUrl, localRoot, plan, latestVersion)) {
                    android.util.Log.i(TAG, "ZIP update OK -> versao " + latestVersion);
                    return;
                }
            }
            // Repair: ja no baseline (ou alem), reaplica a cadeia de deltas desde o baseline.
            JSONObject full = packages.optJSONObject("full");
            String baselineVersion = installedVersion;
            if (full != null) baselineVersion = full.optString("version", installedVersion);
            // Example: installed 1.2.0, full 1.0.0, deltas 1.1.0, 1.2.0 and 1.3.0. The first plan
            // is just 1.3.0; if it fails, this branch replays 1.1.0, 1.2.0 and 1.3.0 from the
            // baseline. Without a full entry the baseline is the installed version, so the replay
            // plan equals the first.
            boolean atBaseline = installedVersion != null && !installedVersion.isEmpty()
                    && !installedVersion.equals("0.0.0")
                    && verCmp(installedVersion, baselineVersion) >= 0;
            // Skipped when the first attempt recorded a lack of space.
            if (atBaseline && s_zipSpaceNeed == 0) {
                List<JSONObject> patch = planZipUpdate(packages, baselineVersion, latestVersion);
                if (patch != null && !patch.isEmpty()) {
                    android.util.Log.i(TAG, "ZIP repair: re-aplicando "
                            + patch.size() + " delta(s) desde baseline " + baselineVersion);
                    if (tryZipUpdate(activity, serverUrl, localRoot, patch, latestVersion)) {
                        android.util.Log.i(TAG, "ZIP repair OK -> versao " + latestVersion);
                        return;
                    }
                }
            }
            // Sem fallback per-file quando ha manifesto de pacotes.
            if (s_zipSpaceNeed <= 0) {
                // When a package manifest is present there is never a per-file fallback; the run
                // ends with one of these two errors.
                throw new Exception("atualizacao incremental nao resolveu \u2014 use Reparar (baixa o full)");
            }
            // falta is the amount still to free and is never negative; the message shows at least
            // 0.1 GB.
            long falta = Math.max(s_zipSpaceNeed - s_zipSpaceFree, 0);
            throw new Exception(String.format(Locale.ROOT,
                    "Espaco insuficiente no aparelho: libere %.1f GB e toque em Reparar",
                    Math.max(falta / 1073741824.0, 0.1)));
        }

        // Per-file path, reached only when neither /check nor the static manifest gave packages.
        int pendingCount = pending.size();
        android.util.Log.i(TAG, pendingCount + " file(s) to download ("
                + totalBytes / 1024 + " KB)");
        initNotification(activity);

        AtomicInteger done     = new AtomicInteger(0);
        AtomicLong    dl       = new AtomicLong(0);
        // Guards the progress division against a total of zero.
        long          total    = totalBytes > 0 ? totalBytes : 1;
        // Starts at 5, the percentage already shown, so download progress only moves forward from
        // there.
        AtomicInteger lastPct  = new AtomicInteger(5);

        // Passadas sobre os que falharam, com pausa entre elas.
        List<JSONObject> failed = pending;
        // Each pass retries only what the previous one left. With 6 passes of 4 attempts, one file
        // gets at most 24 attempts.
        for (int pass = 1; pass <= MAX_PASSES && !failed.isEmpty(); pass++) {
            android.util.Log.i(TAG, "Passada " + pass + "/" + MAX_PASSES
                + " \u2014 " + failed.size() + " arquivo(s)");
            // dl, done and lastPct are shared by all passes, so progress never restarts between
            // passes.
            failed = downloadPass(failed, serverUrl, localRoot, pendingCount,
                                  dl, total, done, lastPct, activity);
            if (!failed.isEmpty() && pass < MAX_PASSES) {
                android.util.Log.w(TAG, failed.size()
                    + " falharam; nova passada em " + (PASS_DELAY_MS / 1000) + "s");
                try { Thread.sleep(PASS_DELAY_MS); } catch (InterruptedException interrupted) {}
            }
        }

        // The notification is dismissed before the outcome is known, on success and on failure
        // alike.
        dismissNotification();

        if (!failed.isEmpty()) {
            throw new Exception(failed.size() + " arquivo(s) falharam apos "
                    + MAX_PASSES + " passadas. 1o: "
                    + failed.get(0).optString("name", "?"));
        }

        // The version is saved only after every file has passed its CRC check.
        saveVersion(activity, latestVersion);
        android.util.Log.i(TAG, "Done. " + pendingCount
                + " file(s) updated. Saved version " + latestVersion);
        cbProgress(100, "Update complete!");
        cbComplete();
    }

    /** Uma passada sobre pending. Devolve os que falharam (para a proxima rodada). */
    private static List<JSONObject> downloadPass(List<JSONObject> pending,
                                                  final String serverUrl,
                                                  final String localRoot,
                                                  final int total,
                                                  final AtomicLong dl,
                                                  final long totalBytes,
                                                  final AtomicInteger done,
                                                  final AtomicInteger lastPct,
                                                  final Activity activity) {
        // Tasks add to this list concurrently, hence the synchronized block around it.
        final List<JSONObject> failed = new ArrayList<>();
        // Executor por passada, encerrado ao fim dela.
        ExecutorService exec = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        List<Future<?>> tasks = new ArrayList<>();
        for (final JSONObject entry : pending) {
            // One task per entry; at most PARALLEL_DOWNLOADS of them run at once.
            Future<?> task = exec.submit(() -> {
                if (!downloadFileWithRetry(entry, serverUrl, localRoot, total, dl, totalBytes,
                        done, lastPct, activity)) {
                    synchronized (failed) {
                        failed.add(entry);
                    }
                }
            });
            tasks.add(task);
        }
        // Await de cada task antes de livrar o executor.
        for (Future<?> t : tasks) {
            // Waiting on every future ends the pass only after all its tasks finish; task failures
            // are already recorded in failed.
            try { t.get(); } catch (Exception swallowed) {}
        }
        exec.shutdown();
        return failed;
    }

    /** 1 arquivo com retry/backoff+jitter (inclui a tentativa original).
     *  CRC32 no fim e a verificacao de integridade; mismatch entra na mesma rota de retry. */
    private static boolean downloadFileWithRetry(JSONObject fe,
                                                  String serverUrl, String localRoot,
                                                  int total, AtomicLong dl, long totalBytes,
                                                  AtomicInteger done, AtomicInteger lastPct,
                                                  Activity activity) {
        String fileName = fe.optString("name", "?");
        // Arquivos fora de data/ nao sao assets do cliente mobile.
        String localRelPath = mobileLocalRel(fileName);
        // A name outside data/ counts as done and succeeds without a request.
        if (localRelPath == null) { done.incrementAndGet(); return true; }
        String fileUrl = fe.optString("url", "");
        // Relative URLs are joined to serverUrl with exactly one slash: "files/a" and "/files/a"
        // both become serverUrl + "/files/a".
        if (!fileUrl.startsWith("http")) {
            fileUrl = serverUrl + (fileUrl.startsWith("/") ? "" : "/") + fileUrl;
        }
        File   localDest = new File(localRoot, localRelPath.replace("/", File.separator));
        // -1 when the manifest has no size.
        long   size  = fe.optLong("size", -1);
        String crc32 = fe.optString("crc32", "");

        // CRC ja bate: nada a baixar.
        if (!crc32.isEmpty() && localDest.exists() && crc32MatchesFile(crc32, localDest)) {
            // An entry whose file already matches by the time this runs is counted done without a
            // request.
            done.incrementAndGet();
            return true;
        }

        // Each attempt is a fresh download from byte 0; per-file downloads do not resume.
        for (int attempt = 1; attempt <= MAX_FILE_RETRIES; attempt++) {
            try {
                android.util.Log.i(TAG, "Download [" + (done.get() + 1) + "/" + total + "]"
                        + (attempt > 1 ? " (retry " + attempt + ")" : "") + ": " + fileName);
                downloadOnce(fileUrl, localDest, size, dl, totalBytes,
                             total, done, lastPct, activity);
                // A mismatch deletes the new file and takes the same retry path as a network
                // error.
                if (!crc32.isEmpty() && !crc32MatchesFile(crc32, localDest)) {
                    localDest.delete();
                    throw new Exception("CRC32 mismatch");
                }
                done.incrementAndGet();
                return true;
            } catch (Exception err) {
                // Any leftover .tmp from the failed attempt is removed before the wait.
                File tmp = new File(localDest.getParent(), localDest.getName() + ".tmp");
                if (tmp.exists()) tmp.delete();   // limpa parcial
                if (attempt < MAX_FILE_RETRIES) {
                    // Backoff with up to 30% jitter: attempt 1 waits 700 to 910 ms, attempt 2 1400
                    // to 1820 ms, attempt 3 2800 to 3640 ms, and attempt 4 does not wait.
                    double base = RETRY_BASE_MS * Math.pow(2, attempt - 1);
                    long wait = (long) (base * (1.0 + Math.random() * 0.3));   // jitter +30%
                    android.util.Log.w(TAG, "falhou " + fileName + " (" + err.getMessage()
                        + ") \u2014 retry " + attempt + "/" + (MAX_FILE_RETRIES - 1) + " em " + wait + "ms");
                    // An interrupt restores the flag and gives up at once, so the file ends up in
                    // the failed list.
                    try { Thread.sleep(wait); } catch (InterruptedException i) {
                        Thread.currentThread().interrupt(); return false;
                    }
                } else {
                    android.util.Log.e(TAG, "Download esgotou retries: " + fileName + " \u2014 " + err.getMessage());
                }
            }
        }
        return false;   // esgotou -> vai pra fila failed
    }

    /** 1 tentativa HTTP: gravacao atomica via .tmp + rename. */
    private static void downloadOnce(String fileUrl, File localDest,
                                      long expectedSize, AtomicLong dl, long totalBytes,
                                      int total, AtomicInteger done, AtomicInteger lastPct,
                                      Activity activity) throws Exception {
        // The new content goes to name.tmp and replaces the destination only after the whole body
        // has arrived, so an interrupted download leaves the old file in place.
        File parent = localDest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        File part = new File(localDest.getParent(), localDest.getName() + ".tmp");

        HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // With Accept-Encoding set explicitly, the body arrives as the server sent it, so gzip
        // decoding is done below when Content-Encoding says gzip.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Connection", "keep-alive");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " for " + fileUrl);
        }
        // Servidor pode ou nao comprimir.
        boolean gzipped = "gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"));
        if (expectedSize <= 0) conn.getContentLengthLong();

        byte[] buf = new byte[BUFFER_SIZE];
        int read;
        try (InputStream raw = conn.getInputStream();
             InputStream in = gzipped ? new GZIPInputStream(raw, BUFFER_SIZE) : raw;
             FileOutputStream fos = new FileOutputStream(part)) {
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                long cur = dl.addAndGet(read);
                // Progresso mapeado no intervalo 5%-95%.
                int pct = 5 + (int) (((float) cur / totalBytes) * 90);
                // Downloaded bytes map onto 5 to 95: 50 MB of a 100 MB total gives 5 + 45 = 50.
                pct = Math.min(pct, 95);
                // CAS: evita regressao sob concorrencia.
                for (;;) {
                    // lastPct can only rise. A thread whose pct is not higher leaves the loop, and
                    // a lost race reloads prev and tries again, so the shown percentage never goes
                    // back.
                    int prev = lastPct.get();
                    if (pct <= prev) break;
                    if (lastPct.compareAndSet(prev, pct)) {
                        cbProgress(pct, "Downloading update\u2026 " + done.get()
                            + "/" + total);
                        updateNotification(activity, pct,
                            done.get() + "/" + total + " files");
                        break;
                    }
                }
            }
        }

        // The old file is deleted just before the rename.
        if (localDest.exists()) localDest.delete();
        if (!part.renameTo(localDest))
            throw new Exception("Could not rename " + part + " \u2192 " + localDest);
    }

    /** Compara o CRC32 do arquivo local com o hex esperado. */
    private static boolean crc32MatchesFile(String expectedHex, File file) {
        try {
            // The CRC is formatted as uppercase hex, left-padded to 8 digits: 0x1A2B becomes
            // "00001A2B". The expected value is compared case-insensitively but must have all 8
            // digits. A read error returns false, so the file is treated as changed.
            CRC32 crc = new CRC32();
            byte[] buf = new byte[BUFFER_SIZE];
            try (FileInputStream fis = new FileInputStream(file)) {
                int n;
                while ((n = fis.read(buf)) != -1) {
                    crc.update(buf, 0, n);
                }
            }
            String actual = Long.toHexString(crc.getValue()).toUpperCase();
            while (actual.length() < 8) actual = "0" + actual;
            return actual.equals(expectedHex.toUpperCase());
        } catch (Exception e) {
            android.util.Log.w(TAG, "CRC32 check failed for " + file.getName()
                    + ": " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------
    // ZIP update — Full, depois deltas cumulativos.
    // ------------------------------------------------------------------

    /** Monta a lista de pacotes a aplicar, na ordem: o Full (se a versao instalada
     *  estiver antes dele ou for instalacao nova) e depois os deltas mais novos
     *  que a base. Devolve null se precisa do Full e ele nao e utilizavel, ou se
     *  nao ha nada a aplicar. */
    private static List<JSONObject> planZipUpdate(JSONObject packages,
                                                   String installedVersion,
                                                   String latestVersion) {
        // Example: a fresh install with full 1.0.0 and deltas 0.9.0, 1.2.0 and 1.1.0 gives full
        // 1.0.0, then 1.1.0, then 1.2.0; installed 1.1.0 gives only 1.2.0. Without a usable full,
        // fullVersion stays 0.0.0, so a fresh install returns null and any other install just
        // takes the newer deltas.
        try {
            String baseV = installedVersion;
            JSONObject full = packages.optJSONObject("full");
            JSONArray deltas = packages.optJSONArray("deltas");
            String fullVersion = "0.0.0";
            boolean fresh = installedVersion == null || installedVersion.isEmpty()
                    || installedVersion.equals("0.0.0");
            boolean fullUsable = full != null
                    && !full.optString("url", "").isEmpty()
                    && !full.optString("crc32", "").isEmpty();
            if (fullUsable) {
                fullVersion = full.optString("version", latestVersion);
            }
            // verCmp(installed, full) < 0 means the installed version predates the full package.
            boolean preciso = fresh || verCmp(installedVersion, fullVersion) < 0;
            if (preciso) {
                baseV = fullVersion;
            }
            List<JSONObject> plan = new ArrayList<>();
            if (preciso) {
                if (!fullUsable) return null;
                JSONObject f = new JSONObject();
                f.put("url", full.optString("url"));
                f.put("size", full.optLong("size", -1));
                f.put("crc32", full.optString("crc32"));
                f.put("version", fullVersion);
                // The full flag lets tryZipUpdate switch to streaming when disk space is short.
                f.put("full", true);
                plan.add(f);
            }
            // Filtra delta novo = verCmp(baseV, dlVersion) < 0, ordena ascendente.
            List<JSONObject> newer = new ArrayList<>();
            int dn = deltas == null ? 0 : deltas.length();
            for (int i = 0; i < dn; i++) {
                JSONObject d = deltas.getJSONObject(i);
                if (d.optString("url", "").isEmpty()
                        || d.optString("crc32", "").isEmpty()) continue;
                // Deltas lacking a url or crc32 are ignored; only versions above the base enter
                // the plan.
                if (verCmp(baseV, d.optString("version", "")) < 0) newer.add(d);
            }
            Collections.sort(newer, new JsonComparator());
            for (JSONObject d : newer) {
                JSONObject e = new JSONObject();
                e.put("url", d.optString("url"));
                e.put("size", d.optLong("size", -1));
                e.put("crc32", d.optString("crc32"));
                // A delta without a version is recorded with latestVersion, which saveVersion
                // later stores.
                e.put("version", d.optString("version", latestVersion));
                plan.add(e);
            }
            return plan.isEmpty() ? null : plan;
        } catch (Exception e) {
            android.util.Log.w(TAG, "planZipUpdate: " + e.getMessage());
            return null;
        }
    }

    static int compareVersionObjects(JSONObject x, JSONObject y) {
        // A missing version compares as "", which verCmp treats as 0.0.0.
        return verCmp(x.optString("version", ""), y.optString("version", ""));
    }

    /** Busca o packages.json estatico (+ .sig) quando o /check nao traz o campo
     *  "packages". So aceito com assinatura valida; devolve o Full e os deltas
     *  mais novos que ele (sem Full, que a versao instalada). */
    private static JSONObject fetchPackagesFallback(String serverUrl, String cppVersion) {
        try {
            // A missing or unreadable .sig is passed as an empty string, so the signature check
            // fails and the method returns null.
            String body = httpGet(serverUrl + "/api/update/packages.json");
            String sig = null;
            try { sig = httpGet(serverUrl + "/api/update/packages.json.sig").trim(); }
            catch (Exception ignored) {}
            if (!nativeVerifyManifestSig(body.getBytes("UTF-8"), sig != null ? sig : "")) {
                android.util.Log.w(TAG, "packages.json: assinatura invalida/ausente \u2014 pulando zip-update (per-file/transicao)");
                return null;
            }
            JSONObject root = new JSONObject(body);
            JSONObject result = new JSONObject();
            // Deltas arrive as an object keyed by version and are turned into an array, each entry
            // carrying its key as version.
            if (root.has("full") && !root.isNull("full")) {
                result.put("full", root.getJSONObject("full"));
            }
            JSONArray deltas = new JSONArray();
            JSONObject rd = root.optJSONObject("deltas");
            // O repair reaplica desde o baseline (o Full): os deltas ja instalados ficam.
            String baseV = result.has("full") ? result.getJSONObject("full").optString("version", cppVersion) : cppVersion;
            // Deltas are filtered against the full version when there is one, else against the
            // installed version, so the baseline repair finds the whole chain.
            if (rd != null) {
                for (Iterator<String> it = rd.keys(); it.hasNext();) {
                    String key = it.next();        // versao do delta
                    // Example: with full 1.0.0, keys 0.9.0 and 1.0.0 are skipped and 1.1.0 is
                    // kept.
                    if (verCmp(baseV, key) >= 0) continue; // o baseline ja tem esta
                    JSONObject d = rd.optJSONObject(key);
                    if (d == null) continue;
                    // Writes the version into the parsed entry itself.
                    d.put("version", key);
                    deltas.put(d);
                }
            }
            result.put("deltas", deltas);
            android.util.Log.i(TAG, "packages.json (fallback estatico) OK \u2014 " + deltas.length() + " delta(s)");
            return result;
        } catch (SecurityException e) {
            // A SecurityException is not turned into null; it propagates through doCheckAndUpdate
            // to the catch in checkAndUpdate.
            throw e;
        } catch (Exception e) {
            android.util.Log.w(TAG, "packages.json fallback indisponivel: " + e.getMessage());
            return null;
        }
    }

    /** Baixa e aplica os pacotes do plano, em ordem. Salva a versao de cada pacote
     *  aplicado. Sem espaco, registra s_zipSpaceNeed/s_zipSpaceFree e devolve false. */
    private static boolean tryZipUpdate(Activity activity, String serverUrl, String destDir,
                                        List<JSONObject> plan, String latestVersion) {
        File destRoot = new File(destDir);
        if (!destRoot.exists()) destRoot.mkdirs();
        // Work files (the .part and the stream checkpoint) go in the parent of the assets dir, and
        // free space is measured there.
        File workDir = destRoot.getParentFile() != null ? destRoot.getParentFile() : destRoot;
        // Cleared on every call, so a figure from an earlier attempt cannot affect the repair
        // decision.
        s_zipSpaceNeed = 0;
        s_zipSpaceFree = 0;
        try {
            // Sum of the known package sizes, used as the progress denominator across all
            // packages.
            long totalZipBytes = 0;
            for (JSONObject pkg : plan) {
                totalZipBytes += Math.max(0L, pkg.optLong("size", 0L));
            }
            initNotification(activity);
            AtomicLong dl = new AtomicLong(0);
            AtomicInteger lastPct = new AtomicInteger(5);
            // One file reused for each package's download, deleted after extraction or on failure.
            File part = new File(workDir, ".ota_pkg.part");

            for (JSONObject pkg : plan) {
                String url = pkg.optString("url", "");
                if (!url.startsWith("http")) {
                    url = serverUrl + (url.startsWith("/") ? "" : "/") + url;
                }
                long size = pkg.optLong("size", -1);
                String crc = pkg.optString("crc32", "");
                String version = pkg.optString("version", latestVersion);
                // zip + extracao precisam de ~2.2x o tamanho do pacote + folga.
                long need = (long) (Math.max(0L, size) * 2.2) + 33554432L;
                // Example: a 1 GiB package needs 2.2 GiB plus 32 MiB. With 1.5 GiB free, a full
                // package still streams, since it needs 1.05 GiB plus 64 MiB; a delta stops here
                // and records need and free. An unknown size or a free value of 0 skips the check.
                long free = workDir.getUsableSpace();
                if (size > 0 && free > 0 && free < need) {
                    long streamNeed = (long) (size * 1.05) + 67108864L;
                    if (pkg.optBoolean("full", false) && free >= streamNeed) {
                        android.util.Log.w(TAG, "Espaco curto p/ zip+extracao (livre=" + free + " precisa=" + need
                                + ") \u2014 instalando o pacote completo em streaming");
                        if (!streamFullZip(activity, url, size, crc, workDir, destDir, dl, totalZipBytes, lastPct)) {
                            dismissNotification();
                            return false;
                        }
                        // Saved after each package, so a later failure keeps the versions already
                        // applied.
                        saveVersion(activity, version);
                        continue;
                    }
                    // For a full package that cannot stream either, the reported need is the
                    // streaming figure.
                    if (pkg.optBoolean("full", false)) {
                        need = streamNeed;
                    }
                    android.util.Log.w(TAG, "Espaco insuficiente p/ ZIP (livre=" + free + " precisa=" + need + ")");
                    s_zipSpaceNeed = need;
                    s_zipSpaceFree = free;
                    dismissNotification();
                    return false;
                }
                // The parallel Range download is tried only when the size is known; otherwise, or
                // when it fails, the single-stream resume download runs.
                boolean ok = size > 0
                        && downloadZipParallel(activity, url, part, size, crc, dl, totalZipBytes, lastPct);
                if (!ok) {
                    ok = downloadZipWithResume(activity, url, part, size, crc, dl, totalZipBytes, lastPct);
                }
                if (!ok) {
                    part.delete();
                    dismissNotification();
                    return false;
                }
                // An extraction failure deletes the zip, so the next attempt downloads it again.
                if (!extractZip(activity, part, destDir, lastPct)) {
                    part.delete();
                    dismissNotification();
                    return false;
                }
                part.delete();
                // Each applied package's own version is saved at once.
                saveVersion(activity, version);
            }

            dismissNotification();
            // Finally records latestVersion, which may differ from the last package's version.
            saveVersion(activity, latestVersion);
            cbProgress(100, "Update complete!");
            cbComplete();
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "tryZipUpdate: " + e.getMessage(), e);
            dismissNotification();
            return false;
        }
    }

    /** Instala o pacote completo direto do stream, sem guardar o zip em disco. */
    private static boolean streamFullZip(final Activity activity, String url, long size, String crc,
                                         File workDir, String destDir, AtomicLong dl,
                                         final long totalZipBytes, final AtomicInteger lastPct) {
        // base is the byte count before this package, so this package's progress adds on top of
        // earlier ones; on success dl jumps to base + size.
        final long base = dl.get();
        try {
            // Entries are written straight into destDir through ZipPathMapper, with a checkpoint
            // file kept in workDir.
            StoreZipStreamer.run(url, size, crc, new File(destDir),
                    new File(workDir, ".ota_stream.ckpt"), new ZipPathMapper(),
                    new StoreZipStreamer.Listener() {
                        @Override
                        public void log(String msg) {
                            android.util.Log.i(TAG, msg);
                        }

                        @Override
                        public void onBytes(long received, long entryBytes) {
                            // Streamed bytes map onto 5 to 95, since extraction happens within the
                            // same stream; an unknown total shows 50.
                            long cur = base + received;
                            int pct;
                            if (totalZipBytes > 0) {
                                pct = Math.min((int) (((float) cur / totalZipBytes) * 90) + 5, 95);
                            } else {
                                pct = 50;
                            }
                            int prev = lastPct.get();
                            if (pct > prev && lastPct.compareAndSet(prev, pct)) {
                                cbProgress(pct, "Download Files");
                                updateNotification(activity, pct,
                                        "Download Files " + cur / 1024 / 1024 + " MB");
                            }
                        }
                    }, 8, RETRY_BASE_MS, CONNECT_TIMEOUT, READ_TIMEOUT);
            dl.set(base + size);
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "streamFullZip: " + e.getMessage(), e);
            return false;
        }
    }

    /** Baixa o zip em ate ZIP_PARALLEL segmentos por Range. False se nao compensa
     *  (arquivo pequeno), se o host nao aceita Range ou se algum segmento falha. */
    private static boolean downloadZipParallel(Activity activity, String url, File part, long size,
                                               String crc, AtomicLong dl, long totalZipBytes,
                                               AtomicInteger lastPct) {
        // One segment per MiB, at most ZIP_PARALLEL: 2.5 MiB gives 2, 3.7 MiB gives 3 and 10 MiB
        // gives 4, while anything under 2 MiB returns false and leaves the work to the
        // single-stream path.
        int segments = (int) Math.max(1L, Math.min(ZIP_PARALLEL, size / 1048576L));
        if (segments <= 1) return false;
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            // Pre-sizing lets each segment write at its own offset in any order.
            raf.setLength(size);
        } catch (Exception e) {
            android.util.Log.w(TAG, "pre-size .part falhou: " + e.getMessage());
            part.delete();
            return false;
        }
        long segLen = size / segments;
        final AtomicBoolean noRange = new AtomicBoolean(false);
        final AtomicBoolean failed = new AtomicBoolean(false);
        ExecutorService exec = Executors.newFixedThreadPool(segments);
        List<Future<?>> tasks = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            final long start = i * segLen;
            // The last segment takes the remainder: 10,000,003 bytes in 4 segments of 2,500,000
            // gives ranges starting at 0, 2.5M, 5M and 7.5M, with the last one ending at
            // 10,000,002.
            final long end = i == segments - 1 ? size - 1 : start + segLen - 1;
            // Every task shares the noRange and failed flags; any failed segment fails the whole
            // parallel download.
            tasks.add(exec.submit(new AssetDownloadTask(activity, url, part, start, end, dl,
                    totalZipBytes, lastPct, noRange, failed)));
        }
        for (Future<?> t : tasks) {
            try { t.get(); } catch (Exception swallowed) {}
        }
        exec.shutdown();
        // On any failure the partial file is deleted, so the fallback starts from zero rather than
        // resuming.
        if (failed.get()) {
            part.delete();
            if (noRange.get()) {
                android.util.Log.w(TAG, "host sem Range \u2014 fallback stream unico");
            }
            return false;
        }
        // Integrity is checked once, on the assembled file.
        if (!crc.isEmpty() && !crc32MatchesFile(crc, part)) {
            part.delete();
            android.util.Log.w(TAG, "CRC do zip (paralelo) nao bateu \u2014 fallback");
            return false;
        }
        android.util.Log.i(TAG, "zip baixado em " + segments + " segmentos paralelos");
        return true;
    }

    /**
     * Never throws; the outcome becomes flags instead. A host ignoring Range sets both noRange and
     * failed.
     */
    static void downloadZipSegment(Activity activity, String url, File part, long start, long end,
                                   AtomicLong dl, long totalZipBytes, AtomicInteger lastPct,
                                   AtomicBoolean noRange, AtomicBoolean failed) {
        try {
            downloadSegmentWithRetry(activity, url, part, start, end, dl, totalZipBytes, lastPct);
        } catch (NoRangeException e) {
            noRange.set(true);
            failed.set(true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "segmento [" + start + "-" + end + "] falhou: " + e.getMessage());
            failed.set(true);
        }
    }

    /** Baixa um segmento com retry, retomando da posicao ja gravada. NoRangeException
     *  nao tem retry. */
    private static void downloadSegmentWithRetry(Activity activity, String url, File part,
                                                 long start, long end, AtomicLong dl,
                                                 long totalZipBytes, AtomicInteger lastPct) throws Exception {
        // pos is a one-element cursor that downloadSegmentFrom advances, so a retry resumes: in
        // segment 0 to 999, a drop after 600 bytes makes the next request bytes=600-999.
        long[] pos = { start };
        Exception lastError = null;
        for (int attempt = 1; attempt <= MAX_FILE_RETRIES; attempt++) {
            try {
                downloadSegmentFrom(activity, url, part, pos, end, dl, totalZipBytes, lastPct);
                // A stream that ends early without an error falls through to a retry; if no
                // exception was ever seen, the final error is "segmento incompleto".
                if (pos[0] > end) return;
            } catch (NoRangeException e) {
                throw e;
            } catch (Exception e) {
                lastError = e;
            }
            if (attempt < MAX_FILE_RETRIES) {
                double base = RETRY_BASE_MS * Math.pow(2, attempt - 1);
                long wait = (long) (base * (1.0 + Math.random() * 0.3));
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        throw lastError == null ? new Exception("segmento incompleto") : lastError;
    }

    /** 1 tentativa de um segmento: GET com Range a partir de pos[0] ate end (inclusive),
     *  avancando pos[0] conforme grava. */
    private static void downloadSegmentFrom(Activity activity, String url, File part, long[] pos,
                                            long end, AtomicLong dl, long totalZipBytes,
                                            AtomicInteger lastPct) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Range", "bytes=" + pos[0] + "-" + end);
            int code = conn.getResponseCode();
            // A 200 means the host ignored Range and is sending the whole file, so the segment
            // stops here and no retry follows.
            if (code == 200) {
                throw new NoRangeException("HTTP 200 (sem Range)");
            }
            if (code != 206) {
                throw new Exception("HTTP " + code);
            }
            byte[] buf = new byte[BUFFER_SIZE];
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                // Each attempt opens its own RandomAccessFile and writes only inside its own
                // range.
                raf.seek(pos[0]);
                while (pos[0] <= end) {
                    int n = in.read(buf);
                    if (n == -1) break;
                    long limit = end + 1;
                    // Bytes past end are clamped, so a segment never overwrites its neighbour.
                    if (pos[0] + n > limit) n = (int) (limit - pos[0]);
                    raf.write(buf, 0, n);
                    pos[0] += n;
                    long cur = dl.addAndGet(n);
                    int pct;
                    if (totalZipBytes > 0) {
                        // Download takes 5 to 50, leaving the rest to extraction: half of the
                        // total gives 5 + 22 = 27, and an unknown total shows 25.
                        pct = Math.min((int) (((float) cur / totalZipBytes) * 45) + 5, 50);
                    } else {
                        pct = 25;
                    }
                    for (;;) {
                        int prev = lastPct.get();
                        if (pct <= prev) break;
                        if (lastPct.compareAndSet(prev, pct)) {
                            cbProgress(pct, "Download Files");
                            updateNotification(activity, pct, "Download Files " + cur / 1024 / 1024 + " MB");
                            break;
                        }
                    }
                }
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Baixa o zip num stream unico, retomando um .part existente via Range. */
    private static boolean downloadZipWithResume(Activity activity, String url, File part, long size,
                                                 String crc, AtomicLong dl, long totalZipBytes,
                                                 AtomicInteger lastPct) {
        // Up to four attempts, each resuming from the current .part length.
        for (int attempt = 1; attempt <= MAX_FILE_RETRIES; attempt++) {
            HttpURLConnection conn = null;
            try {
                long have = part.exists() ? part.length() : 0L;
                // Resumes only when the part is smaller than the expected size or the size is
                // unknown; a part at or beyond the expected size is deleted and fetched again.
                boolean resume = have > 0 && (size <= 0 || have < size);
                if (!resume && have > 0) {
                    part.delete();
                    have = 0;
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestProperty("Connection", "keep-alive");
                if (resume) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                boolean append;
                // A 206 to a Range request appends. A 200 rewrites from scratch, which also covers
                // a host that ignores Range. Any other code, 416 included, counts as a failed
                // attempt.
                if (resume && code == 206) {
                    append = true;
                } else if (code == 200) {
                    append = false;
                } else {
                    throw new Exception("HTTP " + code + " for " + url);
                }
                byte[] buf = new byte[BUFFER_SIZE];
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(part, append)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        long cur = dl.addAndGet(n);
                        int pct;
                        if (totalZipBytes > 0) {
                            pct = Math.min((int) (((float) cur / totalZipBytes) * 45) + 5, 50);
                        } else {
                            pct = 25;
                        }
                        for (;;) {
                            int prev = lastPct.get();
                            if (pct <= prev) break;
                            if (lastPct.compareAndSet(prev, pct)) {
                                cbProgress(pct, "Download Files");
                                updateNotification(activity, pct, "Download Files " + cur / 1024 / 1024 + " MB");
                                break;
                            }
                        }
                    }
                }
                // A short body throws, and the next attempt resumes from the bytes already
                // written.
                if (size > 0 && part.length() != size) {
                    throw new Exception("size " + part.length() + " != " + size);
                }
                // A CRC mismatch deletes the part, so the next attempt starts from zero.
                if (!crc.isEmpty() && !crc32MatchesFile(crc, part)) {
                    part.delete();
                    throw new Exception("CRC32 zip mismatch");
                }
                return true;
            } catch (Exception e) {
                android.util.Log.w(TAG, "zip download falhou (" + e.getMessage() + ") tent " + attempt + "/" + MAX_FILE_RETRIES);
                if (attempt < MAX_FILE_RETRIES) {
                    double base = RETRY_BASE_MS * Math.pow(2, attempt - 1);
                    long wait = (long) (base * (1.0 + Math.random() * 0.3));
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return false;
    }

    /** Extrai um zip de update na pasta do cliente, atomicamente por entry
     *  (grava .xtmp, confere CRC32, rename por cima). So entries de data/ sao
     *  extraidas. True se ok. */
    private static boolean extractZip(Activity activity, File zipFile, String destDir, AtomicInteger lastPct) {
        // Entries are handled in stream order. An error aborts the rest of the zip, but files
        // already renamed stay in place.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] rawInput = new byte[BUFFER_SIZE];
            int count = 0;
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) break;
                if (ze.isDirectory()) { zis.closeEntry(); continue; }

                // Entries outside data/ and paths that climb out with ".." are skipped.
                String raw = mobileLocalRel(ze.getName());
                if (raw == null) {
                    zis.closeEntry();
                    continue;
                }
                File out = new File(destDir, raw.replace("/", File.separator));
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                // Written to name.xtmp and renamed over the target only after its CRC matches, so
                // a failed entry never leaves a half-written file under its real name.
                File tmpOut = new File(out.getParent(), out.getName() + ".xtmp");
                CRC32 crc = new CRC32();
                try (FileOutputStream fos = new FileOutputStream(tmpOut)) {
                    int r;
                    while ((r = zis.read(rawInput)) != -1) { fos.write(rawInput, 0, r); crc.update(rawInput, 0, r); }
                }
                zis.closeEntry();
                long expected = ze.getCrc();
                // -1 means the entry carries no CRC, and the check is then skipped.
                if (expected != -1L && crc.getValue() != expected) {
                    tmpOut.delete();
                    throw new Exception("entry CRC mismatch: " + ze.getName());
                }

                if (out.exists()) out.delete();
                if (!tmpOut.renameTo(out)) { tmpOut.delete(); throw new Exception("rename fail " + out); }
                count++;
                // Progresso a cada 64 entries, CAS monotonico.
                if ((count & 63) == 0) {
                    // Every 64 entries the percentage rises by one, up to 95: 640 entries add 10
                    // points.
                    int prev = lastPct.get();
                    int pct = Math.min(prev + 1, 95);
                    if (pct > prev && lastPct.compareAndSet(prev, pct)) {
                        cbProgress(pct, "Installing Files");
                        updateNotification(activity, pct, "Installing Files " + count);
                    }
                }
            }
            android.util.Log.i(TAG, "extractZip: " + count + " arquivo(s) de " + zipFile.getName());
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "extractZip falhou: " + e.getMessage(), e);
            return false;
        }
    }

    /** Primeiro asset critico ausente ou truncado (<= 44 bytes), ou null. */
    private static String missingCriticalAsset(String localRoot) {
        for (String rel : CRITICAL_ASSETS) {
            File f = new File(localRoot, rel.replace("/", File.separator));
            // A file of 44 bytes or less counts as truncated, the same as a missing one.
            if (!f.exists() || f.length() <= 44L) return rel;
        }
        return null;
    }

    /** Caminho relativo local de um nome do manifesto/zip: so entradas sob data/
     *  (sem o prefixo). Null para o resto. */
    static String mobileLocalRel(String name) {
        if (name == null) return null;
        // Backslashes become slashes and leading slashes are removed, then "data/" is matched
        // case-insensitively and stripped: "Data\\maps\\a.bin" gives "maps/a.bin", "client/a.bin"
        // gives null, and "data/" alone, being only 5 characters, gives null.
        String rel = name.replace('\\', '/');
        while (rel.startsWith("/")) rel = rel.substring(1);
        if (rel.length() > 5 && rel.regionMatches(true, 0, "data/", 0, 5)) {
            // Wrapping the path in slashes catches ".." at the start, middle or end: "data/../x"
            // gives "/../x/" and is refused, while "a..b" passes.
            String local = rel.substring(5);
            // Recusa caminhos que saiam da pasta de destino.
            if (("/" + local + "/").contains("/../")) return null;
            return local;
        }
        return null;
    }

    /**
     * Returns the text after the last slash or backslash: "a/b\\c.txt" gives "c.txt", and a name
     * without separators comes back unchanged.
     */
    private static String fileName(String path) {
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path;
    }

    /**
     * Null, blank or non-numeric text such as "3-beta" gives 0.
     */
    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Compara versoes "a.b.c" (3 primeiros componentes; null = 0.0.0). */
    private static int verCmp(String a, String b) {
        String[] pa = (a == null ? "0.0.0" : a).split("\\.");
        String[] pb = (b == null ? "0.0.0" : b).split("\\.");
        for (int i = 0; i < 3; i++) {
            int va = i < pa.length ? parseIntSafe(pa[i]) : 0;
            int vb = i < pb.length ? parseIntSafe(pb[i]) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    /** Dados do aparelho anexados ao beacon "perf". */
    private static String perfDeviceInfo(Activity activity) {
        // Produces text like " | soc=<maker> <model> hz=60 termico=0 android=34". The SOC fields
        // need API 31, else Build.HARDWARE is used; the thermal status needs API 29, else -1 is
        // shown; any lookup that throws prints "?".
        StringBuilder sb = new StringBuilder(" | soc=");
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                sb.append(Build.SOC_MANUFACTURER);
                sb.append(' ');
                sb.append(Build.SOC_MODEL);
            } else {
                sb.append(Build.HARDWARE);
            }
        } catch (Throwable t) {
            sb.append('?');
        }
        sb.append(" hz=");
        try {
            sb.append(Math.round(activity.getWindowManager().getDefaultDisplay().getRefreshRate()));
        } catch (Throwable t) {
            sb.append('?');
        }
        sb.append(" termico=");
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                sb.append(pm != null ? pm.getCurrentThermalStatus() : -1);
            } else {
                sb.append(-1);
            }
        } catch (Throwable t) {
            sb.append('?');
        }
        return sb.append(" android=").append(Build.VERSION.SDK_INT).toString();
    }

    public static void sendBeacon(String kind, String stage, String crumbs) {
        // The statics are read once, before the thread starts. Nothing is sent before
        // uploadPendingCrash has stored a discovery URL.
        final Activity a = s_activity; final String disco = s_discoveryUrl; final String lic = s_licenseId;
        if (a == null || disco == null) return;
        // Each call posts on its own new thread, so callers never wait on the network and beacons
        // may arrive in any order.
        new Thread(new Runnable() { @Override public void run() {
            try {
                String ep = crashEndpointFrom(disco);
                if (ep == null) return;
                // The kind defaults to "stage". The backtrace reads "[STAGE] <stage>", then the
                // device info (perf beacons only), then a "[CRUMBS]" block.
                String k = (kind == null || kind.isEmpty()) ? "stage" : kind;
                // Dados do aparelho so no beacon "perf".
                String dev = "perf".equals(k) ? perfDeviceInfo(a) : "";
                StringBuilder bt = new StringBuilder();
                bt.append("[").append(k.toUpperCase()).append("] ")
                  .append(stage == null ? "" : stage).append(dev)
                  .append("\n[CRUMBS]\n").append(crumbs == null ? "" : crumbs);
                // The result is ignored; a failed beacon is simply lost.
                postReport(ep, buildReportBody(a, lic, k, bt.toString()));
            } catch (Throwable ex) { /* beacon eh best-effort */ }
        }}, "mu-beacon").start();
    }

    /**
     * httpGetDiscovery always sets status and etag; body is set only for a 200, and etag is null
     * when the header is absent. Only httpGetDiscovery creates it.
     */
    public static final class DiscoveryResp {
        String body;
        String etag;
        int status;

        private DiscoveryResp() {}
    }

    /**
     * Thrown when a Range request is answered with 200. downloadSegmentWithRetry rethrows it
     * without retrying, and downloadZipSegment turns it into the noRange flag.
     */
    public static final class NoRangeException extends Exception {
        public NoRangeException(String message) {
            super(message);
        }
    }
}
