// Ersatz für Androids MediaStore-Provider (Authority "media"), den Robolectric nicht hat: insert,
// openFile und update, wie App.save sie braucht. Dateien liegen unter filesDir/RELATIVE_PATH/.
package com.brariro.assistnode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider {
    /** Die Einträge; die Nummer ist der Index. */
    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        var v = rows.get((int) ContentUris.parseId(uri));
        var dir = new File(getContext().getFilesDir(), v.getAsString(MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, v.getAsString(MediaColumns.DISPLAY_NAME)),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    /**
     * Always reports one row and ignores selection, unlike MediaStore, which counts matching rows.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    /**
     * Gives null in this stub; MediaStore returns a Cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing, unlike MediaStore.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
