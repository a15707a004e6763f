/*
 * Stand-in for the device's media store (authority "media"): Robolectric has no MediaStore
 * provider. The start and the tests register it, as the device's own would be there. An insert
 * into the images table makes the file under external storage at RELATIVE_PATH/DISPLAY_NAME and a
 * row for it, and a delete removes both; the rows' SIZE, WIDTH and HEIGHT are read from their
 * files when queried.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, date_added INTEGER, _size INTEGER,"
                + " width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        String relative = values.getAsString(MediaColumns.RELATIVE_PATH);
        File dir = new File(Environment.getExternalStorageDirectory(),
                relative != null ? relative : Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Like the device, an existing name gets a number: a.png, then "a (1).png".
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) file = new File(dir, stem + " (" + i + ")" + ext);
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues();
        row.put(MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaColumns.MIME_TYPE, values.getAsString(MediaColumns.MIME_TYPE));
        row.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        readFiles();
        String id = rowId(uri);
        if (id != null) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            args = args == null ? new String[]{id} : DatabaseUtils.appendSelectionArgs(new String[]{id}, args);
        }
        return db.query(TABLE, projection, selection, args, null, null, sort);
    }

    /** Refreshes each row's size and pixel size from its file, which the app may have rewritten. */
    private void readFiles() {
        try (Cursor c = db.query(TABLE, new String[]{"_id", MediaColumns.DATA}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                File f = new File(c.getString(1));
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), o);
                ContentValues v = new ContentValues();
                v.put(MediaColumns.SIZE, f.length());
                v.put(MediaColumns.WIDTH, Math.max(0, o.outWidth));
                v.put(MediaColumns.HEIGHT, Math.max(0, o.outHeight));
                db.update(TABLE, v, "_id=?", new String[]{c.getString(0)});
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaColumns.DATA);
        if (path == null) throw new FileNotFoundException("没有这一条: " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return rowId(uri) == null ? "vnd.android.cursor.dir/image" : column(uri, MediaColumns.MIME_TYPE);
    }

    private String column(Uri uri, String name) {
        String id = rowId(uri);
        if (id == null) return null;
        try (Cursor c = db.query(TABLE, new String[]{name}, "_id=?", new String[]{id}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The id of a row's URI (content://media/external/images/media/ID), or null for the table. */
    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** Removes a row and its file. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String path = column(uri, MediaColumns.DATA);
        if (path == null) return 0;
        new File(path).delete();
        return db.delete(TABLE, "_id=?", new String[]{rowId(uri)});
    }
}
