/*
 * Serves a single folder on disk through the DocumentsContract URIs, so screens under test get
 * real tree and document URIs. register stores the folder in the static root and installs the
 * provider under AUTHORITY. documentUri builds file URIs under that tree. query and openFile map
 * each document id back to a file: "/" is the folder itself and "/name" is a file in it. root is
 * shared static state, so register must run before any URI is resolved, and a later register
 * replaces the folder for every caller.
 */
package soltalio.organizer.activity.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * The system's document picker side for tests: one folder on disk served under the document
 * tree URIs, so the backup screen's folder and file choices come back as the system gives them.
 */
public class FolderDocumentsProvider extends ContentProvider {

    static final String AUTHORITY = "soltalio.organizer.test.documents";
    /**
     * The column order here must match the values array in addRow, which pairs the two by index.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    /**
     * Static because Robolectric creates the provider instance, so the folder reaches it through
     * the class; it stays null until register runs.
     */
    private static File root;

    /** Serves folder and returns its tree URI, as ACTION_OPEN_DOCUMENT_TREE hands it back. */
    static Uri register(File folder) {
        root = folder;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY);
        // The tree's root document id "/" is the one file() maps back to the folder itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "/");
    }

    /** A file of the folder, as ACTION_CREATE_DOCUMENT hands it back. */
    static Uri documentUri(Uri tree, String name) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, "/" + name);
    }

    private static File file(String documentId) {
        // Any other id drops its leading slash and resolves inside root, e.g. "/backup.zip"
        // becomes root/backup.zip.
        return documentId.equals("/") ? root : new File(root, documentId.substring(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        // Child listing URIs end in "/children"; each child's id is "/" plus its name, so it maps
        // back through file().
        if (uri.getPath().endsWith("/children")) {
            for (String name : file(documentId).list()) {
                addRow(cursor, "/" + name);
            }
        } else if (file(documentId).exists()) {
            addRow(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode string becomes ParcelFileDescriptor flags and the mapped file is
        // opened directly, so a backup written through this URI lands in the folder on disk.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        // Every file that is not a directory is reported as a zip, and flags 0 declare no
        // supported document operations.
        Object[] values = {documentId, file.getName(), file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip",
                0, file.length(), file.lastModified()};
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Values are added by column name, so with a narrower projection MatrixCursor keeps only
        // the requested columns.
        for (int i = 0; i < COLUMNS.length; i++) {
            row.add(COLUMNS[i], values[i]);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
