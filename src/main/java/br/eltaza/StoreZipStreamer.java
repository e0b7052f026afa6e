/*
 * Downloads a zip package over HTTP and unpacks its stored entries straight from the connection,
 * without holding the archive in memory. run opens the connection, asking with a Range header to
 * resume at the saved offset, and retries with exponential backoff. parse walks the local headers
 * in order, writes each mapped entry to a temporary file, checks its CRC and renames it into
 * place. Progress is saved to the checkpoint file every 64 files or every 4 MiB. When a read
 * fails, the next attempt resumes from the last saved point, so entries after it are downloaded
 * and written again.
 */
package br.eltaza;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Baixa e extrai pacotes .zip "store" sem carregar em memória: lê a conexão
 * como um fluxo e grava cada entrada direto na pasta-alvo
 * (.xtmp -> CRC -> rename), mantendo um checkpoint pra RETOMAR do último
 * checkpoint quando a conexão cai.
 *
 * Suporta SÓ entradas armazenadas (method 0, sem data descriptor, tamanho
 * comprimido igual ao original). Qualquer outra coisa vira
 * {@link NotStoreZipException}.
 *
 * Formato do checkpoint: uma linha "pacoteNome/tamanhoTotal offset contador".
 * Um checkpoint de outro pacote/tamanho é ignorado.
 */
final class StoreZipStreamer {
    /**
     * Called once for each file entry, never for directory entries. The returned path uses "/"
     * separators, which parse converts to the platform separator.
     */
    public interface Mapper {
        /** Devolve o caminho relativo local (ou null pra pular). */
        String localRel(String entryName);
    }

    /**
     * onBytes receives an absolute byte position inside the whole package, not a count for the
     * current attempt, so a progress bar stays continuous across resumes.
     */
    public interface Listener {
        void onBytes(long absoluteOffset, long totalBytes);
        void log(String line);
    }

    /** Erro de uma tentativa; carrega o progresso pro controle de novas tentativas. */
    public static final class Progress extends Exception {
        /**
         * Both values describe the last checkpoint that was written, not the point of failure, so
         * a retry never starts after data that was not yet recorded.
         */
        final long offset;
        final int files;
        public Progress(long offset, int files, IOException cause) {
            super(cause);
            this.offset = offset;
            this.files = files;
        }
    }

    /** O arquivo não é um zip só com entradas armazenadas (store). */
    public static final class NotStoreZipException extends Exception {
        public NotStoreZipException(String msg) { super(msg); }
    }

    /**
     * Standard ZIP signatures, read little-endian: local file header, central directory entry and
     * end of central directory.
     */
    private static final int SIG_LOCAL = 0x04034b50;
    private static final int SIG_CENTRAL = 0x02014b50;
    private static final int SIG_END = 0x06054b50;
    private static final int BUF = 256 * 1024;
    /**
     * A checkpoint is written when either limit is reached first, whichever comes earlier.
     */
    private static final int CKPT_EVERY_FILES = 64;
    private static final long CKPT_EVERY_BYTES = 4L * 1024 * 1024;

    private StoreZipStreamer() {}

    public static void run(String url, long totalLength, String pkgName, File targetDir,
                           File ckpt, Mapper mapper, Listener lst, int maxRetries,
                           long retryBaseMs, int connectTimeoutMs, int readTimeoutMs)
            throws NotStoreZipException, IOException, InterruptedException {

        String ckptHeader = pkgName + "/" + totalLength;
        String[] saved = readCkpt(ckpt);
        long offset = 0;
        int files = 0;
        // The checkpoint is only used if its first token matches both the package name and the
        // total size. A garbled number falls back to a fresh start at offset 0.
        if (saved != null && saved.length >= 3 && saved[0].equals(ckptHeader)) {
            try {
                offset = Long.parseLong(saved[1]);
                files = Integer.parseInt(saved[2]);
            } catch (NumberFormatException e) { offset = 0; files = 0; }
            if (offset > 0) lst.log("streaming: retomando em " + offset
                    + " (" + files + " arquivo(s) prontos)");
        }

        int attempt = 0;
        while (true) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                // A ranged request is only sent for a non-zero offset; offset 0 always asks for
                // the whole body.
                boolean ranged = offset > 0;
                if (ranged) conn.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = conn.getResponseCode();
                long skip;
                // A 206 reply begins exactly at offset. A 206 reply to an unranged request is not
                // 200, so it is rejected below.
                if (ranged && code == 206) {
                    skip = 0;
                } else if (code != 200) {
                    throw new IOException("HTTP " + code + " for " + url);
                } else {
                    // O servidor mandou o pacote inteiro: descarta o que já foi instalado.
                    skip = offset;
                }
                try (InputStream raw = conn.getInputStream()) {
                    BufferedInputStream in = new BufferedInputStream(raw, BUF);
                    // With a 200 reply to a resume, for example offset 5000, the first 5000 bytes
                    // are read and dropped. The stream is then aligned with offset, the position
                    // parse assumes.
                    skipFully(in, skip);
                    long[] r = parse(in, offset, files, totalLength, ckptHeader,
                            targetDir, ckpt, mapper, lst);
                    offset = r[0];
                    files = (int) r[1];
                }
                // The checkpoint is removed only after the central directory is reached, so the
                // next run starts from zero.
                ckpt.delete();
                lst.log("streaming: " + files + " arquivo(s) instalados");
                return;
            } catch (NotStoreZipException e) {
                throw e;
            } catch (Progress p) {
                long before = offset;
                offset = p.offset;
                files = p.files;
                // For example, with attempt at 3 and an advance from 1000 to 9000, attempt becomes
                // 0 and then 1. Only failures that make no progress use up maxRetries.
                if (offset > before) attempt = 0; // avançou: zera as tentativas
                attempt++;
                if (attempt > maxRetries) throw new IOException(p.getCause());
                lst.log("streaming: conexao caiu em " + offset
                        + " (" + p.getCause() + "), tent " + attempt + "/" + maxRetries);
                // The delay doubles each time: with a base of 500 ms, attempts 1, 2 and 3 wait
                // 500, 1000 and 2000 ms.
                Thread.sleep((long) (retryBaseMs * Math.pow(2, attempt - 1)));
            } catch (IOException e) {
                // Failures outside parse, such as a connect error or an HTTP status, leave offset
                // and files unchanged.
                attempt++;
                if (attempt > maxRetries) throw e;
                lst.log("streaming: falha (" + e.getMessage() + "), tent " + attempt + "/" + maxRetries);
                Thread.sleep((long) (retryBaseMs * Math.pow(2, attempt - 1)));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Returns {offset, files} after the last local entry. The incoming offset must be the archive
     * position of the next byte in the stream, and it must point at a local header.
     */
    private static long[] parse(InputStream in, long offset, int files, long totalLength,
                                String ckptHeader, File targetDir, File ckpt,
                                Mapper mapper, Listener lst)
            throws NotStoreZipException, Progress {
        byte[] hdr = new byte[30];
        byte[] buf = new byte[BUF];
        // sinceOffset and sinceFiles track the last written checkpoint, so a failure can roll back
        // to it.
        long sinceOffset = offset;   // último checkpoint gravado
        int sinceFiles = 0;
        try {
            while (true) {
                readFully(in, hdr, 0, 4);
                int sig = le32(hdr, 0);
                // Reaching the central directory means every local entry has been consumed; the
                // rest of the stream is left unread.
                if (sig == SIG_CENTRAL || sig == SIG_END) break;
                if (sig != SIG_LOCAL)
                    throw new NotStoreZipException("assinatura inesperada em " + offset);
                readFully(in, hdr, 4, 26); // resto do cabeçalho local fixo de 30 bytes
                int flags = le16(hdr, 6);
                int method = le16(hdr, 8);
                // The mask keeps the 32-bit unsigned values positive as longs; CRC32.getValue
                // returns the same unsigned range.
                long crcExpected = le32(hdr, 14) & 0xFFFFFFFFL;
                long compSize = le32(hdr, 18) & 0xFFFFFFFFL;
                long uncompSize = le32(hdr, 22) & 0xFFFFFFFFL;
                int nameLen = le16(hdr, 26);
                int extraLen = le16(hdr, 28);
                // Bit 3 means the sizes and CRC come after the data, so compSize cannot be trusted
                // here. Only entries stored without compression have a byte count that equals the
                // file size.
                if (method != 0 || (flags & 0x08) != 0 || compSize != uncompSize)
                    throw new NotStoreZipException(
                            "zip nao e' store (method=" + method + " flag=" + flags + ")");
                byte[] nameBytes = new byte[nameLen];
                readFully(in, nameBytes, 0, nameLen);
                skipFully(in, extraLen);
                // Bit 11 marks names encoded as UTF-8; otherwise the bytes are decoded one-to-one
                // as ISO-8859-1.
                String name = new String(nameBytes, (flags & 0x800) != 0
                        ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                // For example, offset 1000 with a 10-byte name and 4 extra bytes gives data
                // starting at 1044.
                long dataStart = offset + 30 + nameLen + extraLen;
                // Directory entries are skipped; their folders are created by mkdirs when a file
                // inside them is written.
                String rel = name.endsWith("/") ? null : mapper.localRel(name);
                if (rel == null) {
                    skipFully(in, compSize); // entrada ignorada pelo mapper: passa direto
                } else {
                    File out = new File(targetDir, rel.replace("/", File.separator));
                    // Canonical paths resolve ".." and links, so a mapped path that escapes
                    // targetDir is refused before anything is written.
                    if (!isInside(targetDir, out))
                        throw new IOException("entrada fora da pasta-alvo: " + name);
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    // The data goes to a side file first, so out is only replaced once the whole
                    // entry has arrived and its CRC matches.
                    File tmp = new File(out.getParent(), out.getName() + ".xtmp");
                    CRC32 crc = new CRC32();
                    try (OutputStream fo = new FileOutputStream(tmp)) {
                        long remaining = compSize;
                        while (remaining > 0) {
                            int want = (int) Math.min(buf.length, remaining);
                            int got = in.read(buf, 0, want);
                            if (got < 0)
                                throw new EOFException("fim no meio de " + name);
                            fo.write(buf, 0, got);
                            crc.update(buf, 0, got);
                            remaining -= got;
                            // Reports the absolute position after each chunk, for example 1044 +
                            // 262144 after the first full buffer of an entry starting at 1044.
                            lst.onBytes(dataStart + (compSize - remaining), totalLength);
                        }
                    }
                    if (crc.getValue() != crcExpected) {
                        tmp.delete();
                        throw new IOException("CRC do arquivo " + name);
                    }
                    // How renameTo behaves when the target exists depends on the platform, so an
                    // older copy is removed first.
                    if (out.exists()) out.delete();
                    if (!tmp.renameTo(out)) { tmp.delete(); throw new IOException("rename " + out); }
                }
                offset = dataStart + compSize;
                files++;
                lst.onBytes(offset, totalLength);
                // sinceFiles is incremented on every entry, including skipped ones, so files that
                // were written and files that were not both count toward the 64-file limit.
                if (++sinceFiles >= CKPT_EVERY_FILES
                        || offset - sinceOffset >= CKPT_EVERY_BYTES) {
                    writeCkpt(ckpt, ckptHeader, offset, files);
                    sinceOffset = offset;
                    sinceFiles = 0;
                }
            }
        } catch (IOException e) {
            // Volta ao último checkpoint gravado: a retomada re-baixa só o que
            // veio depois dele.
            int safeFiles = files - sinceFiles;
            // safeFiles subtracts the entries finished since the checkpoint, so it matches
            // sinceOffset. Any CRC, rename or path error arrives here too and is retried like a
            // dropped connection.
            writeCkptQuiet(ckpt, ckptHeader, sinceOffset, safeFiles);
            throw new Progress(sinceOffset, safeFiles, e);
        }
        return new long[]{offset, files};
    }

    private static String[] readCkpt(File ckpt) {
        // A missing, unreadable or oversized file yields null, which run treats as a fresh start.
        if (!ckpt.exists() || ckpt.length() > 4096) return null;
        byte[] b = new byte[(int) ckpt.length()];
        try (InputStream in = new FileInputStream(ckpt)) {
            readFully(in, b, 0, b.length);
            String s = new String(b, StandardCharsets.UTF_8).trim();
            // Splitting on whitespace yields the header, offset and count. The trailing newline
            // was already removed by trim.
            return s.split("\\s+");
        } catch (Exception e) { return null; }
    }

    private static void writeCkpt(File ckpt, String header, long offset, int files)
            throws IOException {
        File tmp = new File(ckpt.getPath() + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write((header + " " + offset + " " + files + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The new content is written completely to ckpt.tmp first, so a crash while writing never
        // leaves a half-written checkpoint under the real name.
        if (ckpt.exists()) ckpt.delete();
        if (!tmp.renameTo(ckpt)) throw new IOException("checkpoint");
    }

    private static void writeCkptQuiet(File ckpt, String header, long offset, int files) {
        try { writeCkpt(ckpt, header, offset, files); } catch (IOException e) { /* melhor esforço */ }
    }

    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/pkg2" from matching the base
        // "/data/pkg".
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    private static int le16(byte[] b, int o) {
        // Assembles little-endian bytes, for example {0x34, 0x12} becomes 0x1234. The & 0xFF stops
        // sign extension of negative bytes.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
                | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    private static void readFully(InputStream in, byte[] dst, int off, int len)
            throws IOException {
        int got;
        while (len > 0) {
            got = in.read(dst, off, len);
            if (got < 0) throw new EOFException("fim inesperado do pacote");
            off += got;
            len -= got;
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] scratch = null;
        while (n > 0) {
            // skip may return 0 without reaching the end of the stream, so a read is used to move
            // forward and to detect a real EOF.
            long got = in.skip(n);
            if (got <= 0) {
                if (scratch == null) scratch = new byte[8192];
                int r = in.read(scratch, 0, (int) Math.min(scratch.length, n));
                if (r < 0) throw new EOFException("fim inesperado do pacote");
                got = r;
            }
            n -= got;
        }
    }
}
