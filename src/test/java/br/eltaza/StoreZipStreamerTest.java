/*
 * Tests StoreZipStreamer, which downloads a zip package over HTTP and extracts it into a target
 * folder while keeping a checkpoint file, so a broken transfer resumes with a Range request. setUp
 * builds a 70-file package on the stub update server and downloads the zip once to learn its exact
 * length and CRC32. It then clears the request log so tests count only the streamer's own
 * requests. Entries go through ZipPathMapper; the assertions show files under data/ landing
 * relative to the target and others being skipped.
 */
package br.eltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

// J5
@RunWith(RobolectricTestRunner.class)
public class StoreZipStreamerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private String url;
    private byte[] zip;
    private File target;
    private File ckpt;
    private final List<String> log = new ArrayList<>();

    /** 70 files of 1000 bytes: the streamer writes its checkpoint after the 64th. */
    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        // Each file holds 1000 copies of one letter, cycling through A to Z.
        for (int i = 0; i < 70; i++) {
            byte[] data = new byte[1000];
            Arrays.fill(data, (byte) ('A' + i % 26));
            File f = new File(root, String.format("1.0.0/data/f/%02d.txt", i));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        }
        // Lies outside data/, so it must not be extracted.
        Files.write(new File(root, "1.0.0/notes.txt").toPath(), "outside data/".getBytes());
        server = new UpdateServer(root, true);
        url = server.url() + "/packages/full-1.0.0.zip";
        // The whole zip is fetched once so stream() can pass its exact length and checksum.
        try (InputStream in = new URL(url).openStream()) { zip = in.readAllBytes(); }
        target = tmp.newFolder("assets");
        // The checkpoint lives outside the target folder.
        ckpt = new File(tmp.getRoot(), ".ota_stream.ckpt");
        server.requests.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void stream() throws Exception {
        CRC32 crc = new CRC32();
        // The expected checksum is the CRC32 of the whole zip, written as lowercase hex.
        crc.update(zip);
        StoreZipStreamer.run(url, zip.length, Long.toHexString(crc.getValue()), target, ckpt, new ZipPathMapper(),
                new StoreZipStreamer.Listener() {
                    @Override public void onBytes(long absoluteOffset, long totalBytes) {}
                    @Override public void log(String line) { log.add(line); }
                }, 3, 10L, 5000, 5000);
    }

    @Test
    public void streamsTheFullPackageAndResumesFromItsCheckpointAfterACut() throws Exception {
        // Cutting at 88% of the length lands after the checkpoint written at the 64th file, so the
        // resume starts at entry 64's header.
        server.cutAfter = zip.length * 88L / 100;

        stream();

        assertEquals(70, new File(target, "f").list().length);
        assertEquals(1000, new File(target, "f/69.txt").length());
        assertFalse(new File(target, "notes.txt").exists());
        assertFalse(ckpt.exists());
        // Exactly one first request and one resumed request.
        assertEquals(2, server.requests.size());
        int resumeAt = localHeader(64);
        assertEquals("GET /packages/full-1.0.0.zip bytes=" + resumeAt + "-", server.requests.get(1));
        // The first log line reports the cut together with the offset the resume starts from.
        assertTrue(log.toString(), log.get(0).startsWith("streaming: conexao caiu em " + resumeAt));
    }

    /** Offset of the n-th (from 0) local entry header: where the checkpoint after n files points. */
    private int localHeader(int n) {
        // Scans for the local header signature PK 3 4; n is only decremented on a match, so the
        // n-th match (0-based) returns its offset. The files hold only letters, so the signature
        // cannot show up inside their data.
        for (int i = 0; i + 3 < zip.length; i++) {
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 3 && zip[i + 3] == 4 && n-- == 0) return i;
        }
        return -1;
    }

    @Test
    public void checkpointOfAnotherPackageIsIgnored() throws Exception {
        // A checkpoint naming a different package is ignored: one plain request with no Range, and
        // full extraction.
        Files.write(ckpt.toPath(), ("other/" + zip.length + " 5000 3\n").getBytes());

        stream();

        assertEquals(List.of("GET /packages/full-1.0.0.zip"), server.requests);
        assertEquals(70, new File(target, "f").list().length);
    }
}
