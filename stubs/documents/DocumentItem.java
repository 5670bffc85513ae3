/*
 * Small working replacement for the document-file library (not served here): one document of a
 * tree that a storage provider serves, read and changed through DocumentsContract and the
 * ContentResolver.
 */
package documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public final class DocumentItem {
    private final Context context;
    private Uri uri;

    private DocumentItem(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The top folder of the tree that treeUri names. */
    public static DocumentItem fromTreeUri(Context context, Uri treeUri) {
        return new DocumentItem(context, DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        try (Cursor cursor = query(uri, Document.COLUMN_DISPLAY_NAME)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public long length() {
        return number(Document.COLUMN_SIZE);
    }

    public long lastModified() {
        return number(Document.COLUMN_LAST_MODIFIED);
    }

    public DocumentItem[] listFiles() {
        List<DocumentItem> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = query(childrenUri, Document.COLUMN_DOCUMENT_ID)) {
            while (cursor != null && cursor.moveToNext()) {
                children.add(new DocumentItem(context,
                        DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        }
        return children.toArray(new DocumentItem[0]);
    }

    /** A new file of that name in this folder, or null when it can't be made. */
    public DocumentItem createFile(String name) {
        try {
            Uri created = DocumentsContract.createDocument(
                    context.getContentResolver(), uri, "application/octet-stream", name);
            return created == null ? null : new DocumentItem(context, created);
        } catch (Exception error) {
            return null;
        }
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception error) {
            return false;
        }
    }

    /** Gives this document a new name, and takes the URI that the provider answers for it. */
    public boolean renameTo(String displayName) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
            if (renamed == null) return false;
            uri = renamed;
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private long number(String column) {
        try (Cursor cursor = query(uri, column)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /** The Bundle form of query reaches a DocumentsProvider on every API level. */
    private Cursor query(Uri target, String column) {
        return context.getContentResolver().query(target, new String[] {column}, (Bundle) null, null);
    }
}
