/*
 * Replaces a file's contents so readers see either the old file or the complete new one. writeText
 * and writeBytes share one sequence: createTempFor makes a temp file beside the target, the data
 * is written and fsynced, install renames it over the target, and deleteQuietly clears any
 * leftover temp file in a finally block.
 */
package com.elnenia.flow.xlingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a stable target file atomically (write-to-temp, sync, rename),
 * so a crash mid-write never leaves a truncated file behind.
 */
public final class AtomicFile {

    /** Callback that produces the text written by {@link #writeText}. */
    public interface Content {
        void write(LineWriter out) throws IOException;
    }

    /** Writes lines to the temp file, using the platform line separator. */
    public static final class LineWriter {
        private final Writer out;

        private LineWriter(Writer out) { this.out = out; }

        /**
         * Lines end with System.lineSeparator(), which is LF on Unix-like systems and CRLF on
         * Windows.
         */
        public void println(String line) throws IOException { out.write(line); out.write(System.lineSeparator()); }

        public void println() throws IOException { out.write(System.lineSeparator()); }
    }

    private AtomicFile() {}

    /**
     * Atomically replaces {@code target} with UTF-8 text produced by
     * {@code content}: a temp file in the target directory is written, fsynced,
     * and renamed into place. The temp file is removed on failure.
     */
    public static void writeText(File target, Content content) throws IOException {
        File tmp = createTempFor(target);
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                Writer w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                content.write(new LineWriter(w));
                // w is never closed, so without this flush any text still buffered in the writer
                // would never reach the file.
                w.flush();
                // Data reaches the disk before the rename, so the target name never points at
                // unsynced bytes.
                fos.getFD().sync();
            }
            install(tmp, target);
        } finally {
            // After a successful move no temp file is left, so this does nothing. After any
            // exception, including one thrown by content, it removes the partial file.
            deleteQuietly(tmp);
        }
    }

    /**
     * Atomically replaces {@code target} with the raw bytes read from
     * {@code source}, using the same temp-file + fsync + rename dance as
     * {@link #writeText}. The temp file is removed on failure.
     */
    public static void writeBytes(File target, InputStream source) throws IOException {
        File tmp = createTempFor(target);
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // source is read to its end but not closed here; the caller owns it.
                byte[] buffer = new byte[10000];
                int len;
                while ((len = source.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.getFD().sync();
            }
            install(tmp, target);
        } finally {
            deleteQuietly(tmp);
        }
    }

    private static File createTempFor(File target) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Creating the temp file in the target's directory keeps the rename on one filesystem.
        // data.json gives data.json.<random>.tmp. createTempFile needs a prefix of at least three
        // characters, so the target name must be at least two.
        return File.createTempFile(target.getName() + ".", ".tmp", dir);
    }

    private static void install(File tmp, File target) throws IOException {
        try {
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(File f) {
        try {
            Files.deleteIfExists(f.toPath());
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ATF161, "Unable to remove temp file " + f + ": " + ex);
        }
    }
}
