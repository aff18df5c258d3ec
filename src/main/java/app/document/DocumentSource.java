/*
 * Wraps a DocumentFile so that callers work the same way whether a backup location is a
 * java.io.File, a single picked document or a granted folder tree. The factories choose the kind
 * of DocumentFile. The other methods pass through to it, and listFiles wraps each child in a new
 * DocumentSource.
 */
package app.document;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * A backup file or folder, either a plain file or a document picked through the storage access
 * framework, seen through one API.
 */
public class DocumentSource {

    final DocumentFile file;

    DocumentSource(DocumentFile file) {
        this.file = file;
    }

    public static DocumentSource fromFile(File file) {
        return new DocumentSource(DocumentFile.fromFile(file));
    }

    /**
     * One document picked by the user. Null when the platform gives no document for the uri.
     */
    public static DocumentSource fromSingleUri(Context context, Uri uri) {
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        // DocumentFile.fromSingleUri can return null; that null is returned as it is, not wrapped.
        return file != null ? new DocumentSource(file) : null;
    }

    /**
     * The root of a document tree (a folder the user granted access to), for listing its files.
     */
    public static DocumentSource fromUri(Context context, Uri treeUri) {
        // A single-uri document cannot list children, so listing needs a source made here or by
        // fromFile.
        return new DocumentSource(DocumentFile.fromTreeUri(context, treeUri));
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    /**
     * The entries of a folder; empty for a file.
     */
    public DocumentSource[] listFiles() {
        DocumentFile[] files = file.listFiles();
        DocumentSource[] result = new DocumentSource[files.length];
        // The children keep the order that DocumentFile.listFiles returned them in.
        for (int i = 0; i < files.length; i++) {
            result[i] = new DocumentSource(files[i]);
        }
        return result;
    }
}
