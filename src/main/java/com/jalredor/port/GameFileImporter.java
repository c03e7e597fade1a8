/*
 * Copies game files into a local destination directory from three kinds of source: a folder tree
 * picked through the Storage Access Framework, a ZIP archive, or a list of separate document URIs.
 * Each entry point first gathers names and sizes to get a byte total. It then streams each file
 * through one shared buffer into a sibling ".import_tmp" file, syncs that file and renames it over
 * the target, reporting through ProgressCallback and polling the cancel flag between reads. Paths
 * are normalized, validated and filtered against a protected set, and files whose existing size
 * already matches are skipped. Every outcome, including cancellation and errors, is returned as an
 * ImportResult rather than thrown.
 */
package com.jalredor.port;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stateless utility: the private constructor blocks instantiation and every entry point is static,
 * so separate calls share nothing but the destination directory they are handed.
 */
public final class GameFileImporter {

    /**
     * Receives status text once per phase, and progress after buffer writes and after each
     * finished or skipped file. doneItems counts finished files, so it equals the current index
     * while a file is streaming and the index plus one once it completes or is skipped.
     */
    public interface ProgressCallback {
        void onStatus(String message);
        void onProgress(String currentItem, int doneItems, int totalItems, long doneBytes, long totalBytes);
    }

    /**
     * Outcome of one import call. ok is true only when the loop ran to its end without error or
     * cancellation. hasDefaultXex is checked against the destination on every return after copying
     * begins, so a failed or cancelled run can still report a game root left by earlier imports.
     */
    public static final class ImportResult {
        public final boolean ok;
        public final boolean cancelled;
        public final int filesCopied;
        public final int filesSkipped;
        public final long bytesCopied;
        public final boolean hasDefaultXex;
        /**
         * Readable summary; on failure it carries the exception message or the relative path that
         * could not be handled.
         */
        public final String message;

        public ImportResult(boolean ok, boolean cancelled, int filesCopied, int filesSkipped,
                            long bytesCopied, boolean hasDefaultXex, String message) {
            this.ok = ok;
            this.cancelled = cancelled;
            this.filesCopied = filesCopied;
            this.filesSkipped = filesSkipped;
            this.bytesCopied = bytesCopied;
            this.hasDefaultXex = hasDefaultXex;
            this.message = message;
        }
    }

    /**
     * 256 KiB read buffer, allocated once per call and reused for every file; it also sizes the
     * BufferedInputStream when reading archives.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * One document found under the picked tree. relPath holds just the display name as listed by
     * listChildren, and the full slash-joined path once collectTreeFiles has rebuilt it.
     */
    private static final class DocItem {
        final String docId;
        final String relPath; // relative; folder ends with '/'
        /**
         * Byte length reported by the provider, or -1 when the column is missing or null; values
         * of zero or less never feed totals or skip checks.
         */
        final long size;

        DocItem(String docId, String relPath, long size) {
            this.docId = docId;
            this.relPath = relPath;
            this.size = size;
        }
    }

    private GameFileImporter() {}

    /**
     * Returns true for paths the importer must not write: the two named config files, everything
     * under the cache, log, user and metadata folders, and any .orig backup. Matching ignores case
     * and treats backslashes as slashes, so \Logs\run.txt becomes logs/run.txt and is protected. A
     * null or empty path also counts as protected.
     */
    private static boolean isProtectedRelPath(String relPath) {
        if (relPath == null || relPath.isEmpty()) return true;
        String normalized = relPath.replace('\\', '/').toLowerCase(Locale.US);
        while (normalized.startsWith("/")) normalized = normalized.substring(1);

        return normalized.equals("settings.properties")
            || normalized.equals("controls_layout.json")
            || normalized.startsWith("rex_shader_cache/")
            || normalized.startsWith("cache/")
            || normalized.startsWith("logs/")
            || normalized.startsWith("user/")
            || normalized.startsWith("metadata/")
            || normalized.endsWith(".orig");
    }

    /**
     * Turns an archive entry name into a forward-slash relative path by converting backslashes and
     * dropping leading slashes, so \Game\default.xex becomes Game/default.xex; null gives an empty
     * string, which isValidRelPath then rejects.
     */
    private static String normalizeRelPath(String path) {
        if (path == null) return "";
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized;
    }

    /**
     * Rejects empty and dot segments, so a//b, ./a and ../x fail while WGame/a.bin passes. This is
     * the first guard against writing outside destDir; the canonical-path check in the import
     * loops is the second.
     */
    private static boolean isValidRelPath(String relPath) {
        if (relPath == null || relPath.isEmpty()) return false;
        for (String part : relPath.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) return false;
        }
        return true;
    }

    /**
     * Before either of these two named files is written, deletes a leftover sibling with .orig
     * appended so an old backup does not sit beside fresh content. Only these exact names match,
     * ignoring case; every other target is left alone.
     */
    private static void cleanupStaleOrig(File target) {
        if (target == null) return;
        String name = target.getName();
        if ("Coalesced_int.bin".equalsIgnoreCase(name) || "Xbox360TOC.txt".equalsIgnoreCase(name)) {
            File orig = new File(target.getParentFile(), name + ".orig");
            if (orig.exists()) {
                // Remove a stale .orig copy left next to the target.
                // noinspection ResultOfMethodCallIgnored
                orig.delete();
            }
        }
    }

    /**
     * Lists the direct children of one document with a single provider query. Folders are
     * recognised by the directory MIME type and get a trailing slash, which is how the rest of the
     * class tells files from folders. Rows lacking an id or name are dropped, and a query failure
     * throws, so a folder that cannot be read is not taken for an empty one.
     */
    private static List<DocItem> listChildren(ContentResolver resolver, Uri treeUri, String parentDocId) {
        List<DocItem> out = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        String[] projection = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor c = resolver.query(childrenUri, projection, null, null, null)) {
            if (c == null) throw new IllegalStateException("no answer for " + parentDocId);
            int idIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int mimeIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            int sizeIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            while (c.moveToNext()) {
                String id = idIdx >= 0 ? c.getString(idIdx) : null;
                String name = nameIdx >= 0 ? c.getString(nameIdx) : null;
                String mime = mimeIdx >= 0 ? c.getString(mimeIdx) : null;
                long size = sizeIdx >= 0 && !c.isNull(sizeIdx) ? c.getLong(sizeIdx) : -1L;
                if (id == null || name == null || name.isEmpty()) continue;
                boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                if (isDir) name += "/";
                out.add(new DocItem(id, name, size));
            }
        }
        return out;
    }

    /**
     * Picks the document to import from: the picked folder itself if it directly holds
     * default.xex, else the first immediate subfolder in provider order that does, else the picked
     * folder. Only one level down is searched, so picking a parent of Games/Title/default.xex
     * falls back to the picked folder. The name match ignores case.
     */
    private static String detectGameRootDocId(ContentResolver resolver, Uri treeUri, String treeDocId) {
        List<DocItem> rootChildren = listChildren(resolver, treeUri, treeDocId);
        for (DocItem item : rootChildren) {
            if (!item.relPath.endsWith("/") && "default.xex".equalsIgnoreCase(item.relPath)) {
                return treeDocId;
            }
        }
        for (DocItem item : rootChildren) {
            if (!item.relPath.endsWith("/")) continue;
            List<DocItem> subChildren = listChildren(resolver, treeUri, item.docId);
            for (DocItem sub : subChildren) {
                if (!sub.relPath.endsWith("/") && "default.xex".equalsIgnoreCase(sub.relPath)) {
                    return item.docId;
                }
            }
        }
        return treeDocId;
    }

    /**
     * Depth-first walk that appends every file below docId with its path relative to the start
     * folder. For folder WGame holding folder Data with file a.bin, the prefix goes from empty to
     * WGame to WGame/Data, giving WGame/Data/a.bin. Invalid or protected paths are dropped here,
     * so the copy loop and byte total never see them.
     */
    private static void collectTreeFiles(ContentResolver resolver,
                                         Uri treeUri,
                                         String docId,
                                         String prefix,
                                         List<DocItem> filesOut,
                                         AtomicBoolean cancelled) {
        if (cancelled != null && cancelled.get()) return;
        List<DocItem> children = listChildren(resolver, treeUri, docId);
        for (DocItem child : children) {
            if (cancelled != null && cancelled.get()) return;
            if (child.relPath.endsWith("/")) {
                String dirName = child.relPath.substring(0, child.relPath.length() - 1);
                String nextPrefix = prefix.isEmpty() ? dirName : prefix + "/" + dirName;
                collectTreeFiles(resolver, treeUri, child.docId, nextPrefix, filesOut, cancelled);
            } else {
                String rel = prefix.isEmpty() ? child.relPath : prefix + "/" + child.relPath;
                if (!isValidRelPath(rel) || isProtectedRelPath(rel)) continue;
                filesOut.add(new DocItem(child.docId, rel, child.size));
            }
        }
    }

    /**
     * Imports a folder picked through the document tree UI into destDir, keeping the relative
     * layout found below the detected game root.
     */
    public static ImportResult importFromTreeUri(Context ctx,
                                                 Uri treeUri,
                                                 File destDir,
                                                 ProgressCallback cb,
                                                 AtomicBoolean cancelled) {
        if (ctx == null || treeUri == null || destDir == null) {
            return new ImportResult(false, false, 0, 0, 0, false, "Invalid import destination.");
        }
        ContentResolver resolver = ctx.getContentResolver();
        if (cb != null) cb.onStatus("Scanning selected game folder...");

        String startDocId;
        try {
            // A URI that is not a tree document URI makes getTreeDocumentId throw, and the failure
            // is reported as an unreadable folder.
            startDocId = detectGameRootDocId(resolver, treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        } catch (Exception e) {
            return new ImportResult(false, false, 0, 0, 0, false, "Cannot read folder: " + e.getMessage());
        }

        List<DocItem> files = new ArrayList<>();
        try {
            collectTreeFiles(resolver, treeUri, startDocId, "", files, cancelled);
        } catch (Exception e) {
            return new ImportResult(false, false, 0, 0, 0, false, "Cannot read folder: " + e.getMessage());
        }
        // collectTreeFiles returns quietly on cancel, so the flag is checked again here to tell a
        // cancelled scan from an empty one.
        if (cancelled != null && cancelled.get()) {
            return new ImportResult(false, true, 0, 0, 0, false, "Import cancelled.");
        }
        if (files.isEmpty()) {
            return new ImportResult(false, false, 0, 0, 0, false, "No importable game files found in selected folder.");
        }

        long totalBytes = 0;
        // Unknown sizes (-1) are left out, so the total can be lower than what is actually copied
        // and doneBytes may pass it.
        for (DocItem item : files) if (item.size > 0) totalBytes += item.size;
        int copied = 0;
        int skipped = 0;
        long doneBytes = 0;

        try {
            // Each target's canonical path must start with this plus a separator; an item
            // resolving elsewhere, for instance through a symlink inside destDir, is skipped
            // silently and counts as neither copied nor skipped.
            String destCanonical = destDir.getCanonicalPath();
            byte[] buf = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.size(); i++) {
                if (cancelled != null && cancelled.get()) {
                    return new ImportResult(false, true, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Import cancelled.");
                }
                DocItem item = files.get(i);
                File target = new File(destDir, item.relPath);
                String targetCanonical = target.getCanonicalPath();
                if (!targetCanonical.startsWith(destCanonical + File.separator)) continue;

                // A file that already exists with exactly the reported size is treated as
                // imported. Its bytes still go into doneBytes so progress can reach the total,
                // while zero or unknown sizes always recopy.
                if (target.exists() && item.size > 0 && target.length() == item.size) {
                    skipped++;
                    doneBytes += item.size;
                    if (cb != null) cb.onProgress(item.relPath, i + 1, files.size(), doneBytes, totalBytes);
                    continue;
                }

                File parent = target.getParentFile();
                // The result of mkdirs is not checked; if it fails, opening the temp file throws
                // and the copy reports an error.
                if (parent != null && !parent.exists()) parent.mkdirs();
                cleanupStaleOrig(target);

                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, item.docId);
                // Data goes to a sibling temp file first, so the existing target is replaced only
                // after a complete, synced copy and an error mid-copy leaves the old file in
                // place.
                File tmp = new File(parent, target.getName() + ".import_tmp");
                try (InputStream in = resolver.openInputStream(docUri);
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    if (in == null) continue;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (cancelled != null && cancelled.get()) {
                            tmp.delete();
                            return new ImportResult(false, true, copied, skipped, doneBytes,
                                new File(destDir, "default.xex").exists(), "Import cancelled.");
                        }
                        out.write(buf, 0, n);
                        doneBytes += n;
                        // doneItems is i here because the current file is not finished yet.
                        if (cb != null) cb.onProgress(item.relPath, i, files.size(), doneBytes, totalBytes);
                    }
                    // Flushes the written data to storage before the rename makes it visible under
                    // the real name.
                    out.getFD().sync();
                } catch (Exception e) {
                    tmp.delete();
                    return new ImportResult(false, false, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Failed copying " + item.relPath + ": " + e.getMessage());
                }
                // renameTo does not replace an existing file on every filesystem, so the target is
                // deleted first; between these two steps the target briefly does not exist.
                if (target.exists()) target.delete();
                if (!tmp.renameTo(target)) {
                    return new ImportResult(false, false, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Failed writing " + item.relPath);
                }
                copied++;
                if (cb != null) cb.onProgress(item.relPath, i + 1, files.size(), doneBytes, totalBytes);
            }
        } catch (Exception e) {
            return new ImportResult(false, false, copied, skipped, doneBytes,
                new File(destDir, "default.xex").exists(), "Import failed: " + e.getMessage());
        }

        // Only says whether the destination now holds default.xex at its top level. The message
        // counts copied plus skipped, so 3 copied and 2 skipped reads "Imported 5 file(s)", with
        // doneBytes including the skipped files' sizes.
        boolean hasDefaultXex = new File(destDir, "default.xex").exists();
        return new ImportResult(true, false, copied, skipped, doneBytes, hasDefaultXex,
            String.format(Locale.US, "Imported %d file(s) (%s copied, %d skipped).",
                copied + skipped, formatBytes(doneBytes), skipped));
    }

    /**
     * Extracts a ZIP document in two forward-only passes, since ZipInputStream cannot rewind: the
     * first counts files and bytes and finds the game root, the second writes files.
     */
    public static ImportResult importFromZipUri(Context ctx,
                                                Uri zipUri,
                                                File destDir,
                                                ProgressCallback cb,
                                                AtomicBoolean cancelled) {
        if (ctx == null || zipUri == null || destDir == null) {
            return new ImportResult(false, false, 0, 0, 0, false, "Invalid archive source.");
        }
        ContentResolver resolver = ctx.getContentResolver();

        if (cb != null) cb.onStatus("Inspecting archive entries...");
        int totalFiles = 0;
        long totalBytes = 0;
        String stripPrefix = "";
        try (InputStream raw = resolver.openInputStream(zipUri);
             ZipInputStream zis = raw != null ? new ZipInputStream(new BufferedInputStream(raw, BUFFER_SIZE)) : null) {
            if (zis == null) return new ImportResult(false, false, 0, 0, 0, false, "Cannot open selected archive.");
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (cancelled != null && cancelled.get()) {
                    return new ImportResult(false, true, 0, 0, 0, false, "Import cancelled.");
                }
                if (entry.isDirectory()) continue;
                String rel = normalizeRelPath(entry.getName());
                if (!isValidRelPath(rel)) continue;

                // Any entry named default.xex sets the prefix to strip, and a later match replaces
                // an earlier one. For Title/default.xex the prefix becomes Title/, so
                // Title/WGame/a.bin extracts to WGame/a.bin; a top-level default.xex leaves the
                // prefix as it was.
                if (rel.equalsIgnoreCase("default.xex") || rel.toLowerCase(Locale.US).endsWith("/default.xex")) {
                    int slash = rel.lastIndexOf('/');
                    if (slash >= 0) stripPrefix = rel.substring(0, slash + 1);
                }
                totalFiles++;
                // ZipEntry.getSize returns -1 when the size is not known from the entry header, so
                // such entries add nothing to the total.
                if (entry.getSize() > 0) totalBytes += entry.getSize();
            }
        } catch (Exception e) {
            return new ImportResult(false, false, 0, 0, 0, false, "Failed reading archive: " + e.getMessage());
        }

        if (totalFiles == 0) {
            return new ImportResult(false, false, 0, 0, 0, false, "Archive contains no files.");
        }

        int copied = 0;
        int skipped = 0;
        int idx = 0;
        long doneBytes = 0;
        byte[] buf = new byte[BUFFER_SIZE];

        try (InputStream raw = resolver.openInputStream(zipUri);
             ZipInputStream zis = raw != null ? new ZipInputStream(new BufferedInputStream(raw, BUFFER_SIZE)) : null) {
            if (zis == null) return new ImportResult(false, false, 0, 0, 0, false, "Cannot open archive for extraction.");
            String destCanonical = destDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (cancelled != null && cancelled.get()) {
                    return new ImportResult(false, true, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Import cancelled.");
                }
                if (entry.isDirectory()) continue;
                String rel = normalizeRelPath(entry.getName());
                // The prefix match is case sensitive, unlike the default.xex search, and entries
                // outside the prefix keep their full paths.
                if (!stripPrefix.isEmpty() && rel.startsWith(stripPrefix)) {
                    rel = rel.substring(stripPrefix.length());
                }
                idx++;
                if (!isValidRelPath(rel) || isProtectedRelPath(rel)) continue;

                File target = new File(destDir, rel);
                if (!target.getCanonicalPath().startsWith(destCanonical + File.separator)) continue;

                long entrySize = entry.getSize();
                // Same skip rule as the tree import, using the entry's declared size; entries of
                // unknown size are always extracted again.
                if (target.exists() && entrySize > 0 && target.length() == entrySize) {
                    skipped++;
                    doneBytes += entrySize;
                    if (cb != null) cb.onProgress(rel, idx, totalFiles, doneBytes, totalBytes);
                    continue;
                }

                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                cleanupStaleOrig(target);
                File tmp = new File(parent, target.getName() + ".import_tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    int n;
                    // Reads from zis return only the current entry's bytes and stop at its end, so
                    // each loop copies exactly one file.
                    while ((n = zis.read(buf)) > 0) {
                        if (cancelled != null && cancelled.get()) {
                            tmp.delete();
                            return new ImportResult(false, true, copied, skipped, doneBytes,
                                new File(destDir, "default.xex").exists(), "Import cancelled.");
                        }
                        out.write(buf, 0, n);
                        doneBytes += n;
                        // idx was already advanced for this entry, so idx - 1 is the number of
                        // entries finished before it.
                        if (cb != null) cb.onProgress(rel, idx - 1, totalFiles, doneBytes, totalBytes);
                    }
                    out.getFD().sync();
                } catch (Exception e) {
                    tmp.delete();
                    return new ImportResult(false, false, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Extract error on " + rel + ": " + e.getMessage());
                }
                // Same delete-then-rename step as the tree import, replacing the target only after
                // the temp file is complete and synced.
                if (target.exists()) target.delete();
                if (!tmp.renameTo(target)) {
                    return new ImportResult(false, false, copied, skipped, doneBytes,
                        new File(destDir, "default.xex").exists(), "Failed writing " + rel);
                }
                copied++;
                if (cb != null) cb.onProgress(rel, idx, totalFiles, doneBytes, totalBytes);
            }
        } catch (Exception e) {
            return new ImportResult(false, false, copied, skipped, doneBytes,
                new File(destDir, "default.xex").exists(), "Archive import failed: " + e.getMessage());
        }

        boolean hasDefaultXex = new File(destDir, "default.xex").exists();
        return new ImportResult(true, false, copied, skipped, doneBytes, hasDefaultXex,
            String.format(Locale.US, "Extracted %d file(s) (%s, %d skipped).",
                copied + skipped, formatBytes(doneBytes), skipped));
    }

    /**
     * Copies individually picked documents straight into destDir by file name, flattening any
     * folders; two known files go to fixed paths under WGame instead. No size comparison is made,
     * so skipped is always zero and every pick is rewritten.
     */
    public static ImportResult importSingleUris(Context ctx,
                                                List<Uri> uris,
                                                File destDir,
                                                ProgressCallback cb,
                                                AtomicBoolean cancelled) {
        if (ctx == null || uris == null || uris.isEmpty() || destDir == null) {
            return new ImportResult(false, false, 0, 0, 0, false, "No files selected.");
        }
        ContentResolver resolver = ctx.getContentResolver();
        List<String> names = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        long totalBytes = 0;
        for (Uri uri : uris) {
            String name = null;
            long size = -1;
            // Name and size come from the provider's openable columns; a failed query leaves the
            // name null and the size -1.
            try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int nIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sIdx = c.getColumnIndex(OpenableColumns.SIZE);
                    if (nIdx >= 0) name = c.getString(nIdx);
                    if (sIdx >= 0 && !c.isNull(sIdx)) size = c.getLong(sIdx);
                }
            } catch (Exception ignored) {}
            if (name == null || name.isEmpty()) {
                String seg = uri.getLastPathSegment();
                // Falls back to the last URI segment with any directory part removed, so a segment
                // Games/a.bin gives a.bin; with nothing usable the file is saved as imported_file.
                name = seg != null && !seg.isEmpty() ? new File(seg).getName() : "imported_file";
            }
            names.add(name);
            sizes.add(size);
            if (size > 0) totalBytes += size;
        }

        int copied = 0;
        long doneBytes = 0;
        byte[] buf = new byte[BUFFER_SIZE];
        for (int i = 0; i < uris.size(); i++) {
            if (cancelled != null && cancelled.get()) {
                return new ImportResult(false, true, copied, 0, doneBytes,
                    new File(destDir, "default.xex").exists(), "Import cancelled.");
            }
            // getName strips any directory part from the display name, so a name never creates
            // subfolders under destDir.
            String name = new File(names.get(i)).getName();
            File target;
            // For example, a picked Coalesced_int.bin lands at
            // WGame/Localization/Xenon/Coalesced_int.bin under destDir, and cleanupStaleOrig then
            // removes an old .orig beside it.
            if ("Coalesced_int.bin".equalsIgnoreCase(name)) {
                target = new File(destDir, "WGame/Localization/Xenon/Coalesced_int.bin");
            } else if ("Xbox360TOC.txt".equalsIgnoreCase(name)) {
                target = new File(destDir, "WGame/Xbox360TOC.txt");
            } else {
                target = new File(destDir, name);
            }
            // Only the bare name is checked, so this catches the two config file names and .orig
            // files; the folder-based rules cannot match a name without slashes.
            if (isProtectedRelPath(name)) continue;

            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            cleanupStaleOrig(target);

            File tmp = new File(parent, target.getName() + ".import_tmp");
            try (InputStream in = resolver.openInputStream(uris.get(i));
                 FileOutputStream out = new FileOutputStream(tmp)) {
                if (in == null) continue;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled != null && cancelled.get()) {
                        tmp.delete();
                        return new ImportResult(false, true, copied, 0, doneBytes,
                            new File(destDir, "default.xex").exists(), "Import cancelled.");
                    }
                    out.write(buf, 0, n);
                    doneBytes += n;
                    // doneItems is i while streaming and becomes i + 1 once the rename succeeds.
                    if (cb != null) cb.onProgress(name, i, uris.size(), doneBytes, totalBytes);
                }
                out.getFD().sync();
            } catch (Exception e) {
                tmp.delete();
                return new ImportResult(false, false, copied, 0, doneBytes,
                    new File(destDir, "default.xex").exists(), "Failed importing " + name + ": " + e.getMessage());
            }
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) {
                return new ImportResult(false, false, copied, 0, doneBytes,
                    new File(destDir, "default.xex").exists(), "Failed saving " + name);
            }
            copied++;
            if (cb != null) cb.onProgress(name, i + 1, uris.size(), doneBytes, totalBytes);
        }

        boolean hasDefaultXex = new File(destDir, "default.xex").exists();
        return new ImportResult(true, false, copied, 0, doneBytes, hasDefaultXex,
            String.format(Locale.US, "Imported %d file(s) (%s).", copied, formatBytes(doneBytes)));
    }

    /**
     * Renders a byte count in binary units: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880
     * gives "5.0 MB", and counts from 1 GiB up use two decimals. Negative counts take the first
     * branch and print as bytes.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
