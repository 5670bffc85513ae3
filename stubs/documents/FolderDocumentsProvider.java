/*
 * Stand-in for the system's storage provider (a host that Robolectric does not have): serves one
 * folder on disk, root, as a document tree. A document's id is its path below root's parent, so
 * the top folder's id is its own name.
 */
package documents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public final class FolderDocumentsProvider extends DocumentsProvider {
    /**
     * Unlike the system's storage providers, these rows carry no COLUMN_FLAGS, so no document
     * reports support for writing, deleting or renaming.
     */
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_MIME_TYPE};

    /** The folder served, an absolute path; set by whoever registers the provider. */
    public File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Unlike the system's storage roots, this root reports no COLUMN_FLAGS, so it does not
        // announce support for creating documents.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE});
        cursor.newRow().add(Root.COLUMN_ROOT_ID, root.getName())
                .add(Root.COLUMN_DOCUMENT_ID, root.getName()).add(Root.COLUMN_TITLE, root.getName());
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = file(parentId).list();
        if (names != null) {
            for (String name : names) addRow(cursor, parentId + "/" + name);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentId + "/" + displayName;
        // As on the system's providers, a name already taken gets " (n)" before its extension.
        int dot = displayName.lastIndexOf('.');
        if (dot < 0) dot = displayName.length();
        for (int n = 1; file(documentId).exists(); n++) {
            documentId = parentId + "/" + displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot);
        }
        try {
            if (file(documentId).createNewFile()) return documentId;
        } catch (IOException error) {
            // answered below
        }
        throw new FileNotFoundException("Could not create " + documentId);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException("Could not delete " + documentId);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        String renamed = documentId.substring(0, documentId.lastIndexOf('/') + 1) + displayName;
        if (file(renamed).exists() || !file(documentId).renameTo(file(renamed))) {
            throw new FileNotFoundException("Could not rename " + documentId);
        }
        return renamed;
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    private File file(String documentId) {
        return new File(root.getParentFile(), documentId);
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : type != null ? type : "application/octet-stream");
    }
}
