/*
 * Queries the content resolver for a single column of the first row the Uri matches, and reads it
 * as a string.
 */
package com.alledex.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the name of a MediaStore entry from its content Uri; "" when the entry can't be read.
 */
public class UriPathResolver {

    /**
     * Held for the resolver's lifetime; each query goes through its content resolver.
     */
    private Context context;

    public UriPathResolver(Context context) {
        this.context = context;
    }

    /**
     * The entry's DISPLAY_NAME, the name it has inside its RELATIVE_PATH folder.
     */
    public String getFileName(Uri uri) {
        return queryColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME);
    }

    private String queryColumn(Uri uri, String column) {
        String value = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            // moveToFirst is false when the Uri matches no rows, which leaves value as "".
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks the column, and the catch
                // turns that into "".
                String s = cursor.getString(cursor.getColumnIndexOrThrow(column));
                if (s != null) value = s;
            }
        } catch (Exception e) {
            value = "";
        } finally {
            // Closed in finally, so the cursor is released on every path.
            if (cursor != null) cursor.close();
        }
        return value;
    }
}
