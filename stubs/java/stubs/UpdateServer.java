/*
 * Stand-in for the game's update and crash server, on 127.0.0.1 (ephemeral port). It serves a
 * folder of version folders (<root>/1.0.0/..., <root>/1.0.1/...):
 *   GET  /api/update/check[.php]?version=V  has_update, latest_version and files (name, url, size,
 *        CRC32 hex) of the newest folder; with packages on, also "packages": the full package
 *        (stored zip of the oldest version) and one delta per later version (its changed files)
 *   GET  /api/update/packages.json          the same packages in the static manifest's form
 *                                           (unsigned: no .sig, so the client refuses it)
 *   GET  /api/update/url?license=L          the update URL discovery: this server's URL; the
 *                                           stand-in holds no signing key, so its sig is a
 *                                           placeholder that the engine's verifier refuses
 *   GET  /files/<version>/<name>, /packages/<full|delta>-<version>.zip   honouring Range
 *   POST /api/crash, /api/session-log (gzip) kept in reports and printed
 * Anything else is 404. cutAfter cuts the next download after that many bytes (a dropped link).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    private final HttpServer http;
    private final File root;
    /** When on, /check also answers "packages". */
    public volatile boolean packages;
    /** When 0 or more, the next download is cut after that many bytes. */
    public volatile long cutAfter = -1;
    /** "METHOD path [range]" of each request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** "path [session] body" of each report received. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(File root, boolean packages) throws IOException {
        this.root = root;
        this.packages = packages;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestMethod() + " " + path + (range != null ? " " + range : ""));
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                receiveReport(ex, path);
            } else if (path.equals("/api/update/check") || path.equals("/api/update/check.php")) {
                String query = ex.getRequestURI().getQuery();
                String version = query != null && query.startsWith("version=") ? query.substring(8) : "0.0.0";
                send(ex, 200, "application/json", check(version).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/update/url")) {
                JSONObject answer = new JSONObject().put("updateUrl", url()).put("ttlSeconds", 3600)
                        .put("issuedAt", System.currentTimeMillis() / 1000L).put("sig", "unsigned-stand-in");
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/update/packages.json") && versions().size() > 0) {
                send(ex, 200, "application/json", packagesManifest().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                File f = new File(root, path.substring(7));
                if (f.isFile()) sendRange(ex, Files.readAllBytes(f.toPath()), range);
                else send(ex, 404, "text/plain", new byte[0]);
            } else if (path.startsWith("/packages/") && path.endsWith(".zip")) {
                byte[] zip = packageZip(path.substring(10, path.length() - 4));
                if (zip != null) sendRange(ex, zip, range);
                else send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("[server] " + path + " failed: " + e);
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void receiveReport(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/api/crash") && !path.equals("/api/session-log")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        InputStream in = ex.getRequestBody();
        if ("application/gzip".equals(ex.getRequestHeaders().getFirst("Content-Type"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String session = ex.getRequestHeaders().getFirst("X-Session-Id");
        String report = path + (session != null ? " session=" + session : "") + " " + body;
        reports.add(report);
        System.out.println("[server] report " + report);
        send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject check(String clientVersion) throws Exception {
        List<String> versions = versions();
        JSONObject out = new JSONObject();
        String newest = versions.isEmpty() ? clientVersion : versions.get(versions.size() - 1);
        out.put("latest_version", newest);
        out.put("has_update", verCmp(clientVersion, newest) < 0);
        JSONArray files = new JSONArray();
        if (!versions.isEmpty()) {
            for (String name : filesOf(newest).keySet()) {
                byte[] data = Files.readAllBytes(new File(new File(root, newest), name).toPath());
                files.put(new JSONObject().put("name", name).put("url", "/files/" + newest + "/" + name)
                        .put("size", data.length).put("crc32", crcHex(data)));
            }
        }
        out.put("files", files);
        if (packages && !versions.isEmpty()) {
            JSONArray deltas = new JSONArray();
            for (String v : versions.subList(1, versions.size())) deltas.put(packageInfo("delta", v));
            out.put("packages", new JSONObject().put("full", packageInfo("full", versions.get(0))).put("deltas", deltas));
        }
        return out;
    }

    private JSONObject packagesManifest() throws Exception {
        List<String> versions = versions();
        JSONObject deltas = new JSONObject();
        for (String v : versions.subList(1, versions.size())) deltas.put(v, packageInfo("delta", v));
        return new JSONObject().put("full", packageInfo("full", versions.get(0))).put("deltas", deltas);
    }

    private JSONObject packageInfo(String kind, String version) throws Exception {
        byte[] zip = packageZip(kind + "-" + version);
        return new JSONObject().put("url", "/packages/" + kind + "-" + version + ".zip")
                .put("size", zip.length).put("crc32", crcHex(zip)).put("version", version);
    }

    /** "full-V": every file of V; "delta-V": the files of V that differ from the version before. */
    private byte[] packageZip(String name) throws IOException {
        int dash = name.indexOf('-');
        if (dash < 0) return null;
        String kind = name.substring(0, dash);
        String version = name.substring(dash + 1);
        List<String> versions = versions();
        int at = versions.indexOf(version);
        if (at < 0 || !(kind.equals("full") || (kind.equals("delta") && at > 0))) return null;
        TreeMap<String, File> files = filesOf(version);
        TreeMap<String, File> before = kind.equals("delta") ? filesOf(versions.get(at - 1)) : new TreeMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : files.keySet()) {
                byte[] data = Files.readAllBytes(files.get(entry).toPath());
                File old = before.get(entry);
                if (old != null && Arrays.equals(data, Files.readAllBytes(old.toPath()))) continue;
                ZipEntry ze = new ZipEntry(entry);
                ze.setMethod(ZipEntry.STORED);
                ze.setSize(data.length);
                ze.setCompressedSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                ze.setCrc(crc.getValue());
                ze.setTime(0L);
                zip.putNextEntry(ze);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private List<String> versions() {
        List<String> out = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) out.add(d.getName());
        out.sort(UpdateServer::verCmp);
        return out;
    }

    private TreeMap<String, File> filesOf(String version) {
        TreeMap<String, File> out = new TreeMap<>();
        collect(new File(root, version), "", out);
        return out;
    }

    private static void collect(File dir, String prefix, TreeMap<String, File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
            else out.put(prefix + f.getName(), f);
        }
    }

    private static int verCmp(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static String crcHex(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.format("%08X", crc.getValue());
    }

    /** 200 with the whole body, 206 for "bytes=a-b" or "bytes=a-", 416 for a start past the end. */
    private void sendRange(HttpExchange ex, byte[] data, String range) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            start = Integer.parseInt(se[0].trim());
            if (se.length > 1 && !se[1].trim().isEmpty()) end = Math.min(end, Integer.parseInt(se[1].trim()));
            if (start >= data.length || end < start) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = Arrays.copyOfRange(data, start, end + 1);
        long cut = cutAfter;
        if (cut >= 0 && cut < part.length) {
            cutAfter = -1;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(status, part.length);
            OutputStream os = ex.getResponseBody();
            os.write(part, 0, (int) cut);
            os.flush();
            ex.close();
            return;
        }
        send(ex, status, "application/octet-stream", part);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
