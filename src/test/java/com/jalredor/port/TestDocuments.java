/*
 * Serves a folder on disk as a document provider, so code that walks tree and document URIs can be
 * tested against real files. serve sets the shared base folder and registers the provider. tree
 * and document build URIs whose document ids are paths below base. query answers either a children
 * listing or a one-row lookup, and openFile opens the named file. Every method resolves ids
 * against base, so serve must run before any URI is used.
 */
package com.jalredor.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Plays Android's document provider behind the pickers' tree and document URIs, serving a folder
 * on disk. A document id is the path below that folder, starting with "root".
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "com.jalredor.port.test.documents";
    /**
     * Static, so it is shared by every instance Robolectric creates; it is null until serve runs.
     */
    static File base;

    /** Registers the provider over {@code folder}, which holds the document "root". */
    static void serve(File folder) {
        // Set before registering, so the provider made by setupContentProvider already sees the
        // folder.
        base = folder;
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    static Uri tree(String docId) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId);
    }

    static Uri document(String docId) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, docId);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String docId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        // A children URI from DocumentsContract ends in "children"; any other URI is a lookup of
        // one document. For a listing, docId must name a folder, and names are sorted so rows come
        // in a fixed order.
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = new File(base, docId).list();
            Arrays.sort(names);
            // A child's id is its parent's id plus "/name", e.g. "root/Saves" for a child of
            // "root".
            for (String name : names) row(c, docId + "/" + name);
        } else {
            row(c, docId);
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(base, DocumentsContract.getDocumentId(uri));
        // Opened read-only whatever mode asks for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void row(MatrixCursor c, String docId) {
        File f = new File(base, docId);
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        // Folders report MIME_TYPE_DIR and a null size; files report a generic binary type and
        // their length in bytes.
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
