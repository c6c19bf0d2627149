package com.valbeno.storage

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric's content resolver, passing a plain query on in the Bundle form, as Android's does;
 * a DocumentsProvider answers no other.
 */
@Implements(ContentResolver::class)
class DocumentsContentResolver : ShadowContentResolver() {

    @Implementation
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
