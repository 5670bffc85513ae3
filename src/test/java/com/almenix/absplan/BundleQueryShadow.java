/*
 * Replaces ContentResolver's five-argument query under Robolectric with the Bundle form, so that
 * the selection, its arguments and the sort order reach a DocumentsProvider in the shape it
 * accepts.
 */
package com.almenix.absplan;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric hands a query with selection arguments straight to the provider, which a
 * DocumentsProvider refuses; the system's ContentResolver packs them into a Bundle first, as here.
 */
@Implements(ContentResolver.class)
public class BundleQueryShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // createSqlQueryBundle packs the three pieces into one Bundle, and the trailing null is
        // the cancellation signal.
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
