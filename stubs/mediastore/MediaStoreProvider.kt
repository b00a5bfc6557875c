// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: rows in
// SQLite, each row's bytes in a file in the public external folder its relative_path names.
// content://media/<volume>/<table>[/<id>]; every table is one table of files.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val database by lazy {
        object : SQLiteOpenHelper(context, "media.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                    "relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_modified INTEGER)"
            )
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    override fun onCreate() = true

    /** The selection narrowed to the row whose id ends [uri], if it names one. */
    private fun where(uri: Uri, selection: String?, arguments: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(2) ?: return selection to arguments?.map { it }?.toTypedArray()
        return (if (selection == null) "_id = ?" else "_id = ? AND ($selection)") to arrayOf(id, *(arguments ?: emptyArray()))
    }

    private fun file(path: String?, name: String?) = File(Environment.getExternalStoragePublicDirectory(path.orEmpty()), name.orEmpty())

    private fun rowFiles(uri: Uri, selection: String? = null, selectionArgs: Array<out String>? = null) =
        query(uri, arrayOf(MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME), selection, selectionArgs, null)
            .use { generateSequence { if (it.moveToNext()) file(it.getString(0), it.getString(1)) else null }.toList() }

    /**
     * Returns all matching rows, pending ones included, and checks no caller permission. Android's
     * MediaStore leaves pending rows out of queries unless the query asks for them, and it limits
     * which rows an app can see.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        where(uri, selection, selectionArgs).let { (sql, arguments) -> database.query("files", projection, sql, arguments, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val path = row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty().also { row.put(MediaColumns.RELATIVE_PATH, it) }
        val name = row.getAsString(MediaColumns.DISPLAY_NAME).orEmpty()
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var free = name
        var sequence = 1
        // A name already taken in the folder gets the next free "name (n).ext", as Android's does.
        while (file(path, free).exists() || database.query("files", null, "relative_path = ? AND _display_name = ?", arrayOf(path, free), null, null, null).use { it.count > 0 }) {
            free = "${name.substring(0, dot)} (${sequence++})${name.substring(dot)}"
        }
        row.put(MediaColumns.DISPLAY_NAME, free)
        if (!row.containsKey(MediaColumns.DATE_MODIFIED)) row.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1_000)
        return ContentUris.withAppendedId(uri, database.insertOrThrow("files", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = ContentValues(values ?: ContentValues())
        if (row.getAsInteger(MediaColumns.IS_PENDING) == 0) {
            rowFiles(uri).firstOrNull()?.let { row.put(MediaColumns.SIZE, it.length()); row.put(MediaColumns.DATE_MODIFIED, it.lastModified() / 1_000) }
        }
        return where(uri, selection, selectionArgs).let { (sql, arguments) -> database.update("files", row, sql, arguments) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        rowFiles(uri, selection, selectionArgs).forEach { it.delete() }
        return where(uri, selection, selectionArgs).let { (sql, arguments) -> database.delete("files", sql, arguments) }
    }

    override fun getType(uri: Uri): String? = query(uri, arrayOf(MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rowFiles(uri).firstOrNull() ?: throw java.io.FileNotFoundException("No row for $uri")
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
