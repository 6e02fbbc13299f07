/*
 * Runs syncRequired and syncOptional through the same path: createRoot, fetchManifest, parse into
 * entries, select one kind, then sync. sync checks each entry with current and calls download when
 * needed. download writes a .part file, checks its size and hash, renames it into place and writes
 * its .sha256 record. For the required set, writeInstalled then stores the record that
 * runtimeReady and installedVersion read. Unreachable separates a manifest that cannot be fetched
 * from one that is invalid, so only the first can fall back to an installed set. Cancellation is
 * polled between chunks through the BooleanSupplier and the thread's interrupt flag.
 */
package net.evnelix.mobile;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.evnelix.mobile.preview.R;

/**
 * Keeps the game's resource folder (pc-data) in step with the content server's manifest.
 *
 * <p>The manifest is UTF-8 text with tab-separated columns. Blank lines and lines starting with
 * '#' are skipped; LF or CRLF line ends. The first data line names the resource set's version, each
 * following line one file:
 * <pre>
 * version   &lt;label&gt;
 * required  &lt;path&gt;  &lt;size in bytes&gt;  &lt;SHA-256, 64 hex digits&gt;
 * optional  &lt;path&gt;  &lt;size in bytes&gt;  &lt;SHA-256, 64 hex digits&gt;
 * </pre>
 * Paths are relative to pc-data and to the manifest's URL, with '/' or '\' between parts.
 * Required files are what the launcher waits for; optional ones are fetched in the background
 * while the game runs. Each file is downloaded to "&lt;path&gt;.part", checked for its size and
 * SHA-256, then renamed into place; "&lt;path&gt;.sha256" remembers the checked hash, size and
 * modification time so the next start does not hash it again. After the required set is complete,
 * ".resource-installed.tsv" records the version and every required file (path, size, SHA-256):
 * runtimeReady and installedVersion read only that record.
 *
 * <p>Every message handed to the listener or carried by a thrown exception is already localised
 * through the caller's strings; an exception without a message (a network failure) lets the
 * launcher show its generic download error.
 */
final class ResourceDownloadManager {
  /** Looks up a localised string, as Context.getString(int, Object...) does. */
  interface Strings {
    String get(int id, Object... args);
  }

  /**
   * Progress of a sync. status carries a status sentence and the byte counts of the whole run;
   * downloadingFile carries the file's manifest path, called once per chunk and a last time with
   * fileDone == fileTotal. A listener that only implements status hears each downloaded file once,
   * when it is complete.
   */
  interface Listener {
    void status(String message, long done, long total);

    default void downloadingFile(String message, long done, long total, long fileDone, long fileTotal) {
      if (fileDone == fileTotal) status(message, done, total);
    }
  }

  private static final String TAG = "JX_RESOURCE";
  private static final String INSTALLED = ".resource-installed.tsv";
  /**
   * This 1 MiB cap also bounds every file readSmall will read, including .sha256 records and the
   * installed record.
   */
  private static final int MAX_MANIFEST_BYTES = 1 << 20;
  private static final int MAX_FILES = 20_000;
  /**
   * 4 GiB per file and 32 GiB per manifest; 1L << 30 is 1,073,741,824 bytes.
   */
  private static final long MAX_FILE_BYTES = 4L << 30;
  private static final long MAX_TOTAL_BYTES = 32L << 30;
  /**
   * CHUNK is used both for hashing and for downloading. Timeouts are in milliseconds.
   */
  private static final int CHUNK = 64 * 1024;
  private static final int CONNECT_TIMEOUT = 15_000;
  private static final int READ_TIMEOUT = 30_000;

  /** A failure whose message is already localised. */
  private static final class Failure extends IOException {
    Failure(String message) {
      super(message);
    }
  }

  /**
   * path is the manifest text, used in messages and passed to the listener. relative is the
   * '/'-separated form used for both the file and the URL. file is filled in by parse.
   */
  private static final class Entry {
    final boolean required;
    final String path;
    final String relative;
    final long size;
    final String sha;
    File file;

    Entry(boolean required, String path, String relative, long size, String sha) {
      this.required = required;
      this.path = path;
      this.relative = relative;
      this.size = size;
      this.sha = sha;
    }
  }

  private static final class Manifest {
    String version;
    final List<Entry> entries = new ArrayList<>();
  }

  private ResourceDownloadManager() {}

  /** True when the record of the last complete sync exists and every file in it is in place. */
  static boolean runtimeReady(File root) {
    // Row 0 is the version row, so file rows start at 1.
    List<String[]> rows = installedRows(root);
    if (rows == null) return false;
    for (int i = 1; i < rows.size(); i++) {
      String[] row = rows.get(i);
      File file = new File(root, row[0]);
      try {
        // Only presence and length are compared; the recorded hashes are not read here.
        if (!file.isFile() || file.length() != Long.parseLong(row[1])) return false;
      } catch (NumberFormatException invalid) {
        return false;
      }
    }
    return true;
  }

  /** The version label of the installed resource set, or "" when none is recorded. */
  static String installedVersion(File root) {
    List<String[]> rows = installedRows(root);
    // installedRows never returns an empty list, so row 0 exists and is always the two-column
    // version row.
    return rows == null ? "" : rows.get(0)[1];
  }

  /**
   * Brings every required file up to date and records the set. Returns only when the required set
   * is complete on disk; throws in every other case. When the manifest cannot be fetched but the
   * last recorded set is complete, reports resource_status_offline and returns.
   */
  static void syncRequired(Strings strings, URL manifestUrl, File root, Listener listener,
      BooleanSupplier cancelled) throws IOException {
    listener.status(strings.get(R.string.resource_status_checking), 0, 0);
    createRoot(strings, root);
    Manifest manifest;
    try {
      // A Failure from parse, meaning bad manifest content, is not caught here, so it never takes
      // the offline path.
      manifest = parse(strings, root, fetchManifest(strings, manifestUrl, cancelled));
    } catch (Unreachable unreachable) {
      if (runtimeReady(root)) {
        Log.w(TAG, "Manifest unavailable, using installed resources", unreachable.getCause());
        listener.status(strings.get(R.string.resource_status_offline), 0, 0);
        return;
      }
      // Either a message naming the HTTP code, or a message-less IOException that maps to the
      // generic error.
      throw unreachable.failure;
    }
    List<Entry> files = select(manifest, true);
    // With countFailures false, the first file error aborts the run. Index 1 of the result is the
    // total byte count.
    long total = sync(strings, manifestUrl, files, listener, cancelled, false)[1];
    // The record is reached only when every required file is current, because sync throws
    // otherwise.
    writeInstalled(strings, root, manifest.version, files);
    // Re-reads the record just written and checks every file against it on disk.
    if (!runtimeReady(root)) throw new Failure(strings.get(R.string.resource_error_runtime_incomplete));
    listener.status(strings.get(R.string.resource_status_ready), total, total);
  }

  /**
   * Fetches the optional files that are missing or changed. Returns how many of them are still not
   * installed; throws only for the run as a whole (the manifest, the root folder, a cancel).
   */
  static int syncOptional(Strings strings, URL manifestUrl, File root, Listener listener,
      BooleanSupplier cancelled) throws IOException {
    createRoot(strings, root);
    Manifest manifest;
    try {
      manifest = parse(strings, root, fetchManifest(strings, manifestUrl, cancelled));
    } catch (Unreachable unreachable) {
      throw unreachable.failure;
    }
    // Index 0 is the failed count, which fits an int because a manifest holds at most MAX_FILES
    // entries.
    return (int) sync(strings, manifestUrl, select(manifest, false), listener, cancelled, true)[0];
  }

  private static List<Entry> select(Manifest manifest, boolean required) {
    List<Entry> files = new ArrayList<>();
    for (Entry entry : manifest.entries) {
      if (entry.required == required) files.add(entry);
    }
    return files;
  }

  /**
   * Checks each file and downloads it when it is missing or changed. Returns {failed files, bytes
   * of the whole set}. With countFailures a file's own failure is counted and the run goes on;
   * otherwise it is thrown.
   */
  private static long[] sync(Strings strings, URL manifestUrl, List<Entry> files, Listener listener,
      BooleanSupplier cancelled, boolean countFailures) throws IOException {
    // total includes files that are already current, so done advances by every entry's size. For
    // sizes 10, 20 and 30, total is 60 and done is 0, 10 and 30 as each file is checked.
    long total = 0;
    for (Entry entry : files) total += entry.size;
    long done = 0;
    long failed = 0;
    for (Entry entry : files) {
      stopIfCancelled(strings, cancelled);
      listener.status(strings.get(R.string.resource_status_check_file, entry.path), done, total);
      try {
        if (!current(strings, entry, listener, done, total, cancelled)) {
          // Space is checked only when a download is needed, against the nearest existing ancestor
          // folder.
          if (usableSpace(entry.file) < entry.size) {
            throw new Failure(strings.get(R.string.resource_error_storage, size(strings, entry.size)));
          }
          download(strings, manifestUrl, entry, listener, done, total, cancelled);
        }
      } catch (IOException error) {
        // A cancel takes priority: any error raised while stopping is reported as cancelled.
        if (stopped(cancelled)) throw new Failure(strings.get(R.string.resource_error_cancelled));
        // Other errors are wrapped without a message, so the launcher shows its generic download
        // error.
        if (!countFailures) throw error instanceof Failure ? error : new IOException(null, error);
        Log.w(TAG, "Cannot install " + entry.path, error);
        failed++;
      }
      // In optional mode done still advances past a failed file, keeping progress monotonic.
      done += entry.size;
    }
    return new long[] {failed, total};
  }

  private static long usableSpace(File file) {
    File folder = file.getParentFile();
    while (folder != null && !folder.exists()) folder = folder.getParentFile();
    return folder == null ? 0 : folder.getUsableSpace();
  }

  private static boolean stopped(BooleanSupplier cancelled) {
    // isInterrupted reads the flag without clearing it, so later checks see it too.
    return cancelled.getAsBoolean() || Thread.currentThread().isInterrupted();
  }

  private static void stopIfCancelled(Strings strings, BooleanSupplier cancelled) throws Failure {
    if (stopped(cancelled)) throw new Failure(strings.get(R.string.resource_error_cancelled));
  }

  private static void createRoot(Strings strings, File root) throws Failure {
    // The second isDirectory covers the case where the folder appears between the check and
    // mkdirs, making mkdirs return false.
    if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
      throw new Failure(strings.get(R.string.resource_error_create_root));
    }
  }

  /** The manifest could not be fetched; failure is what to show when nothing is installed. */
  private static final class Unreachable extends Exception {
    final IOException failure;

    Unreachable(IOException failure, Throwable cause) {
      super(cause);
      this.failure = failure;
    }
  }

  private static byte[] fetchManifest(Strings strings, URL manifestUrl, BooleanSupplier cancelled)
      throws IOException, Unreachable {
    stopIfCancelled(strings, cancelled);
    URLConnection connection;
    InputStream input;
    try {
      connection = open(manifestUrl);
      // Asks HTTP caches along the way not to hand back a stored copy of the manifest.
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection instanceof HttpURLConnection) {
        // Any non-2xx status, such as 404, counts as unreachable, so syncRequired can still fall
        // back to installed files.
        int code = ((HttpURLConnection) connection).getResponseCode();
        if (code < 200 || code > 299) {
          ((HttpURLConnection) connection).disconnect();
          throw new Unreachable(new Failure(strings.get(R.string.resource_error_manifest_download, code)), null);
        }
      }
      input = connection.getInputStream();
    } catch (IOException network) {
      stopIfCancelled(strings, cancelled);
      // Cancellation is checked first, so a cancel during connect is reported as cancelled rather
      // than offline.
      throw new Unreachable(new IOException(null, network), network);
    }
    try (InputStream body = input) {
      // A length of -1 means unknown and passes. An empty or oversized length is a Failure, not
      // Unreachable, so there is no offline fallback.
      long length = connection.getContentLengthLong();
      if (length == 0 || length > MAX_MANIFEST_BYTES) {
        throw new Failure(strings.get(R.string.resource_error_manifest_empty_or_large));
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int n; (n = body.read(chunk)) != -1;) {
        stopIfCancelled(strings, cancelled);
        bytes.write(chunk, 0, n);
        // The limit is enforced on the bytes actually read, because the header may be missing.
        if (bytes.size() > MAX_MANIFEST_BYTES) {
          throw new Failure(strings.get(R.string.resource_error_manifest_too_large));
        }
      }
      if (bytes.size() == 0) throw new Failure(strings.get(R.string.resource_error_manifest_empty_or_large));
      return bytes.toByteArray();
    } catch (Failure failure) {
      throw failure;
    } catch (IOException network) {
      stopIfCancelled(strings, cancelled);
      throw new Unreachable(new IOException(null, network), network);
    }
  }

  private static URLConnection open(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT);
    connection.setReadTimeout(READ_TIMEOUT);
    connection.setUseCaches(false);
    return connection;
  }

  private static Manifest parse(Strings strings, File root, byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.UTF_8);
    // A leading byte-order mark is removed so the first column can equal "version".
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    // Canonical form is used so the containment check below works after symlinks and "." are
    // resolved.
    String rootPath = root.getCanonicalPath();
    Manifest manifest = new Manifest();
    HashSet<String> seen = new HashSet<>();
    long total = 0;
    // Limit -1 keeps trailing empty strings. number counts every line from 1, including blank and
    // comment lines, so error messages match the file's own line numbers.
    String[] lines = text.split("\n", -1);
    for (int number = 1; number <= lines.length; number++) {
      String line = lines[number - 1];
      if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
      // Comments must start in column one: a line like "  # x" is not skipped and fails as a data
      // line.
      if (line.trim().isEmpty() || line.startsWith("#")) continue;
      String[] columns = line.split("\t", -1);
      if (manifest.version == null) {
        if (!columns[0].trim().equals("version")) {
          throw new Failure(strings.get(R.string.resource_error_manifest_format));
        }
        // Exactly two columns are allowed, so "version\t1\t" has three and is rejected.
        if (columns.length != 2) throw new Failure(strings.get(R.string.resource_error_manifest_line, number));
        manifest.version = columns[1].trim();
        if (manifest.version.isEmpty()) {
          throw new Failure(strings.get(R.string.resource_error_manifest_missing_data));
        }
        continue;
      }
      if (columns.length != 4) throw new Failure(strings.get(R.string.resource_error_manifest_line, number));
      String kind = columns[0].trim();
      if (!kind.equals("required") && !kind.equals("optional")) {
        throw new Failure(strings.get(R.string.resource_error_manifest_format));
      }
      String path = columns[1].trim();
      String relative = relative(strings, path);
      long size;
      try {
        size = Long.parseLong(columns[2].trim());
      } catch (NumberFormatException invalid) {
        size = -1;
      }
      if (size < 0) throw new Failure(strings.get(R.string.resource_error_manifest_size, path));
      if (size > MAX_FILE_BYTES) throw new Failure(strings.get(R.string.resource_error_file_too_large, path));
      String sha = columns[3].trim().toLowerCase(Locale.ROOT);
      if (!sha.matches("[0-9a-f]{64}")) {
        throw new Failure(strings.get(R.string.resource_error_manifest_missing_data));
      }
      // Duplicate check ignores case, so "Data/A.pak" after "data/a.pak" is rejected.
      if (!seen.add(relative.toLowerCase(Locale.ROOT))) {
        throw new Failure(strings.get(R.string.resource_error_manifest_file, path));
      }
      // The count is checked before adding, so at most MAX_FILES entries are ever kept.
      if (manifest.entries.size() == MAX_FILES) {
        throw new Failure(strings.get(R.string.resource_error_manifest_file_count));
      }
      total += size;
      if (total > MAX_TOTAL_BYTES) throw new Failure(strings.get(R.string.resource_error_total_too_large));
      Entry entry = new Entry(kind.equals("required"), path, relative, size, sha);
      entry.file = new File(root, relative);
      // The canonical path must lie strictly under root. A path resolving to root itself fails
      // because the separator is required.
      String canonical = entry.file.getCanonicalPath();
      if (!canonical.startsWith(rootPath + File.separator)) {
        throw new Failure(strings.get(R.string.resource_error_path_escape, path));
      }
      manifest.entries.add(entry);
    }
    if (manifest.version == null) throw new Failure(strings.get(R.string.resource_error_manifest_missing_data));
    if (manifest.entries.isEmpty()) throw new Failure(strings.get(R.string.resource_error_manifest_no_files));
    return manifest;
  }

  /**
   * The manifest path with '/' between its parts. A path that is absolute or climbs out with ".."
   * leaves the root; an empty part, ".", a drive or control character, or a name this class keeps
   * for itself is not a file path.
   */
  private static String relative(Strings strings, String path) throws Failure {
    String unix = path.replace('\\', '/');
    // Backslashes are converted first, so "\x" is treated as absolute too.
    if (unix.startsWith("/")) throw new Failure(strings.get(R.string.resource_error_path_escape, path));
    String[] parts = unix.split("/", -1);
    for (String part : parts) {
      if (part.equals("..")) throw new Failure(strings.get(R.string.resource_error_path_escape, path));
    }
    String lower = unix.toLowerCase(Locale.ROOT);
    // These are the names this class writes itself: .part, .sha256, .sha256.tmp, and the installed
    // record with its ".tmp" copy. The last test uses startsWith on the whole path, so it applies
    // only at the top level.
    boolean invalid = unix.isEmpty() || lower.endsWith(".part") || lower.endsWith(".sha256")
        || lower.endsWith(".sha256.tmp") || lower.startsWith(INSTALLED);
    for (String part : parts) {
      // Paths such as "a//b", "a/./b" or a trailing "/" produce an empty or "." part.
      invalid |= part.isEmpty() || part.equals(".");
    }
    for (int i = 0; i < unix.length(); i++) {
      char c = unix.charAt(i);
      // Any ':' is rejected, which covers drive letters such as "C:/x".
      invalid |= c < 0x20 || c == 0x7f || c == ':';
    }
    if (invalid) throw new Failure(strings.get(R.string.resource_error_manifest_file, path));
    return unix;
  }

  /** True when the file on disk is this entry's, hashing it only when its record does not match. */
  private static boolean current(Strings strings, Entry entry, Listener listener, long done, long total,
      BooleanSupplier cancelled) throws IOException {
    File file = entry.file;
    // A missing file or a wrong length means a download, with no hashing.
    if (!file.isFile() || file.length() != entry.size) return false;
    String recorded = readSmall(checksumFile(file));
    // The record must match hash, size and modification time exactly; touching the file alone
    // forces a re-hash.
    if (recorded != null
        && recorded.trim().equals(entry.sha + "\t" + entry.size + "\t" + file.lastModified())) {
      return true;
    }
    listener.status(strings.get(R.string.resource_status_verify_file, entry.path), done, total);
    MessageDigest digest = sha256();
    byte[] chunk = new byte[CHUNK];
    try (InputStream input = new FileInputStream(file)) {
      for (int n; (n = input.read(chunk)) != -1;) {
        stopIfCancelled(strings, cancelled);
        digest.update(chunk, 0, n);
      }
    }
    // A mismatch leaves the old record in place; download deletes it before replacing the file.
    if (!hex(digest.digest()).equals(entry.sha)) return false;
    // Saves the current modification time, so the next start skips hashing.
    writeChecksum(strings, entry);
    return true;
  }

  private static void download(Strings strings, URL manifestUrl, Entry entry, Listener listener,
      long done, long total, BooleanSupplier cancelled) throws IOException {
    File file = entry.file;
    File parent = file.getParentFile();
    // parent is never null, because parse only accepts paths strictly under root.
    if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new Failure(strings.get(R.string.resource_error_create_path, entry.path));
    }
    File part = new File(parent, file.getName() + ".part");
    // A .part left by an interrupted run is removed so the download starts from zero.
    if (part.exists() && !part.delete()) {
      throw new Failure(strings.get(R.string.resource_error_delete_bad_download, entry.path));
    }
    // Resolved against the manifest URL. With a manifest at .../res/manifest.tsv, "maps/a b.dat"
    // becomes .../res/maps/a%20b.dat.
    URLConnection connection = open(new URL(manifestUrl, encode(entry.relative)));
    if (connection instanceof HttpURLConnection) {
      int code = ((HttpURLConnection) connection).getResponseCode();
      if (code < 200 || code > 299) {
        ((HttpURLConnection) connection).disconnect();
        throw new Failure(strings.get(R.string.resource_error_file_download, entry.path, code));
      }
    }
    MessageDigest digest = sha256();
    long fileDone = 0;
    try (InputStream input = connection.getInputStream()) {
      // The output is closed by hand on every path, while try-with-resources closes the network
      // input.
      FileOutputStream output = new FileOutputStream(part);
      try {
        byte[] chunk = new byte[CHUNK];
        for (int n; (n = input.read(chunk)) != -1;) {
          stopIfCancelled(strings, cancelled);
          // The check comes before the write, so .part never grows past the expected size.
          if (fileDone + n > entry.size) {
            throw new Failure(strings.get(R.string.resource_error_response_too_large, entry.path));
          }
          output.write(chunk, 0, n);
          digest.update(chunk, 0, n);
          fileDone += n;
          // Per-chunk progress is sent only while the file is incomplete; the call with fileDone
          // == fileTotal comes after the size check.
          if (fileDone < entry.size) {
            listener.downloadingFile(entry.path, done + fileDone, total, fileDone, entry.size);
          }
        }
      } catch (IOException error) {
        try {
          output.close();
        } catch (IOException ignored) {
        }
        part.delete();
        throw error;
      }
      try {
        output.flush();
        // The data is forced to storage before the rename, so the renamed file is fully on disk.
        output.getFD().sync();
        output.close();
      } catch (IOException error) {
        part.delete();
        throw new Failure(strings.get(R.string.resource_error_finish_file, entry.path));
      }
    }
    // The response ended early.
    if (fileDone < entry.size) {
      part.delete();
      throw new Failure(strings.get(R.string.resource_error_incomplete_data, entry.path));
    }
    listener.downloadingFile(entry.path, done + fileDone, total, fileDone, entry.size);
    listener.status(strings.get(R.string.resource_status_verify_file, entry.path), done + fileDone, total);
    if (!hex(digest.digest()).equals(entry.sha)) {
      if (!part.delete() && part.exists()) {
        throw new Failure(strings.get(R.string.resource_error_delete_bad_download, entry.path));
      }
      throw new Failure(strings.get(R.string.resource_error_sha_mismatch, entry.path));
    }
    File checksum = checksumFile(file);
    // The old record is removed before the rename. If the rename then fails, no record describes
    // the file, and current will hash it next time.
    if (checksum.exists() && !checksum.delete()) {
      throw new Failure(strings.get(R.string.resource_error_delete_checksum_file, entry.path));
    }
    if (!part.renameTo(file)) {
      part.delete();
      throw new Failure(strings.get(R.string.resource_error_replace_file, entry.path));
    }
    // Written after the rename, so the record holds the final file's modification time.
    writeChecksum(strings, entry);
  }

  /** Each part of the path percent-encoded, so names with spaces or accents make a valid URL. */
  private static String encode(String relative) throws IOException {
    StringBuilder encoded = new StringBuilder();
    // Split without a limit is enough here, because relative already rejected empty parts.
    for (String part : relative.split("/")) {
      if (encoded.length() > 0) encoded.append('/');
      // URLEncoder encodes spaces as '+', which is swapped for %20. A literal '+' in a name is
      // already %2B, so the swap does not touch it.
      encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
    }
    return encoded.toString();
  }

  private static File checksumFile(File file) {
    return new File(file.getParentFile(), file.getName() + ".sha256");
  }

  /** "&lt;sha&gt;\t&lt;size&gt;\t&lt;mtime&gt;" beside the file, written through a temporary file. */
  private static void writeChecksum(Strings strings, Entry entry) throws Failure {
    File checksum = checksumFile(entry.file);
    File temporary = new File(checksum.getParentFile(), checksum.getName() + ".tmp");
    if (temporary.exists() && !temporary.delete()) {
      throw new Failure(strings.get(R.string.resource_error_delete_temp_checksum, entry.path));
    }
    // The modification time is read now; current compares the file against exactly this value.
    String line = entry.sha + "\t" + entry.size + "\t" + entry.file.lastModified() + "\n";
    replace(strings, temporary, checksum, line, entry.path);
  }

  private static void writeInstalled(Strings strings, File root, String version, List<Entry> files)
      throws Failure {
    StringBuilder text = new StringBuilder("version\t").append(version).append('\n');
    for (Entry entry : files) {
      text.append(entry.relative).append('\t').append(entry.size).append('\t').append(entry.sha).append('\n');
    }
    File installed = new File(root, INSTALLED);
    // An identical record is not rewritten.
    if (text.toString().equals(readSmall(installed))) return;
    replace(strings, new File(root, INSTALLED + ".tmp"), installed, text.toString(), INSTALLED);
  }

  private static void replace(Strings strings, File temporary, File target, String text, String path)
      throws Failure {
    // The text goes to a temporary file that is then renamed over target, so readers see either
    // the old content or the new.
    try (OutputStream output = new FileOutputStream(temporary)) {
      output.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException error) {
      temporary.delete();
      throw new Failure(strings.get(R.string.resource_error_finish_file, path));
    }
    if (!temporary.renameTo(target)) {
      temporary.delete();
      throw new Failure(strings.get(R.string.resource_error_replace_file, path));
    }
  }

  /** The installed record's rows (the version row first), or null when it is absent or invalid. */
  private static List<String[]> installedRows(File root) {
    String text = readSmall(new File(root, INSTALLED));
    if (text == null) return null;
    List<String[]> rows = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new java.io.StringReader(text))) {
      for (String line; (line = reader.readLine()) != null;) {
        if (line.isEmpty()) continue;
        String[] columns = line.split("\t", -1);
        // The first row must be "version" with two columns. Every later row needs three columns
        // and a non-empty relative path that is neither absolute nor contains "..".
        if (rows.isEmpty() ? columns.length != 2 || !columns[0].equals("version")
            : columns.length != 3 || columns[0].isEmpty() || columns[0].startsWith("/")
                || Arrays.asList(columns[0].split("/")).contains("..")) {
          return null;
        }
        rows.add(columns);
      }
    } catch (IOException unreadable) {
      return null;
    }
    // An empty record counts as absent.
    return rows.isEmpty() ? null : rows;
  }

  private static String readSmall(File file) {
    // Files over 1 MiB are treated as absent.
    if (!file.isFile() || file.length() > MAX_MANIFEST_BYTES) return null;
    try (InputStream input = new FileInputStream(file);
         InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
      StringBuilder text = new StringBuilder();
      char[] chunk = new char[4096];
      for (int n; (n = reader.read(chunk)) != -1;) text.append(chunk, 0, n);
      return text.toString();
    } catch (IOException unreadable) {
      return null;
    }
  }

  /** A size in the launcher's units (resource_size_kb/mb/gb, binary multiples). */
  private static String size(Strings strings, long bytes) {
    // For example, 1,610,612,736 bytes is passed as 1.5 to resource_size_gb, and 5000 bytes as
    // about 4.88 to resource_size_kb.
    if (bytes >= 1_073_741_824L) return strings.get(R.string.resource_size_gb, bytes / 1_073_741_824d);
    if (bytes >= 1_048_576L) return strings.get(R.string.resource_size_mb, bytes / 1_048_576d);
    return strings.get(R.string.resource_size_kb, bytes / 1024d);
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException(missing);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    // Each byte becomes two lowercase digits, high nibble first, matching the lowercased SHA in
    // the manifest.
    for (byte b : bytes) text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    return text.toString();
  }
}
