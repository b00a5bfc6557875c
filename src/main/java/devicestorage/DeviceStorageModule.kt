/*
 * Exposes an Expo native module named DeviceStorage that checks and requests broad file access,
 * keeps read grants on content URIs, describes and lists documents, copies a finished file into
 * the public Downloads folder and deletes documents. Every call reaches Android through the
 * context getter, which fails once the React context is gone. Saving takes one of two paths:
 * before Android Q it writes a plain file and asks the media scanner to index it, and from Q
 * onward it inserts a pending MediaStore Downloads row and only publishes the row after the copy
 * succeeds.
 */
package devicestorage

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings

import androidx.core.net.toUri

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream

class DeviceStorageModule : Module() {
    /**
     * Read on every access instead of being cached, so each call throws ReactContextLost as soon
     * as the React context disappears.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("DeviceStorage")

        // downloadsFolderName is the same Environment value that saveToDownloads uses as the
        // relative path and returns as "folder".
        Constants(
            "isAvailable" to true,
            "downloadsFolderName" to Environment.DIRECTORY_DOWNLOADS
        )

        Function("hasFullFileAccess") {
            // From Android R onward only all-files (external storage manager) access counts; older
            // versions count a granted READ_EXTERNAL_STORAGE permission instead.
            return@Function if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Environment.isExternalStorageManager() } else { context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED }
        }

        AsyncFunction("openFullFileAccessSettings") {
            val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
            // On R and later the app-specific all-files screen is preferred, and the general
            // all-files list is used only when no activity resolves it; older versions open the
            // app's details screen.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val direct = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:${context.packageName}".toUri())
                if (direct.resolveActivity(context.packageManager) != null) { direct } else { Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION) }
            } else { Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri()) }

            activity.startActivity(intent)
        }

        AsyncFunction("persistUriPermission") { uriString: String ->
            try {
                val uri = uriString.toUri()
                // Only content URIs can carry a persistable grant, so file and other schemes
                // return false without calling the resolver.
                if (uri.scheme != "content") { return@AsyncFunction false }

                // Only the read flag is persisted; any failure, such as a URI whose grant is not
                // persistable, ends in the catch and returns false.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                true
            } catch (_: Throwable) { false }
        }

        AsyncFunction("describeDocument") { uriString: String ->
            val uri = uriString.toUri()
            // File URIs are answered from the file system; a missing path, a directory or an
            // unreadable file yields null.
            if (uri.scheme == "file") {
                val file = uri.path?.let { File(it) } ?: return@AsyncFunction null
                if (!file.isFile || !file.canRead()) { return@AsyncFunction null }

                return@AsyncFunction mapOf(
                    "uri" to uriString,
                    "name" to file.name,
                    "size" to file.length(),
                    "modifiedAt" to file.lastModified(),
                    "mimeType" to null
                )
            }

            val contentResolver = context.contentResolver
            var displayName: String? = null
            var byteSize = 0L
            // Query failures are swallowed, so a provider without these columns leaves displayName
            // null and byteSize 0 and the descriptor check below decides the result.
            runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        displayName = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) { byteSize = cursor.getLong(sizeIndex) }
                    }
                }
            }

            // When the provider reports no size, fall back to the asset file descriptor's length.
            // A document whose descriptor cannot be opened is treated as unreadable.
            val hasReadableAccess = runCatching {
                // The use block returns Unit when the descriptor opens and null when
                // openAssetFileDescriptor returns null, so the != null test is what sets
                // hasReadableAccess.
                contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                    if (byteSize <= 0L && descriptor.length > 0L) { byteSize = descriptor.length }
                } != null
            }.getOrDefault(false)

            if (!hasReadableAccess) { return@AsyncFunction null }
            // Content documents always report modifiedAt 0; the name falls back to the URI's last
            // path segment and then to "document", and a failing getType gives a null mimeType.
            mapOf(
                "uri" to uriString,
                "name" to (displayName ?: uri.lastPathSegment ?: "document"),
                "size" to byteSize,
                "modifiedAt" to 0L,
                "mimeType" to runCatching { contentResolver.getType(uri) }.getOrNull()
            )
        }

        // Example of the name cleanup: "a/b:c?.pdf" loses "/", ":" and "?" and becomes "abc.pdf";
        // a name left blank after trimming becomes "document", and at most 180 characters are
        // kept.
        AsyncFunction("saveToDownloads") { sourceUri: String, filename: String, mimeType: String ->
            val safeName = invalidFilenameCharacters.replace(filename, "")
                .trim()
                .take(180)
                .ifEmpty { "document" }

            // Before Q, the file is written straight to the public Downloads path. The scan below
            // adds it to the media index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloads.exists() && !downloads.mkdirs()) { throw DeviceStorageException("The Downloads folder is not available on this device.") }

                val destination = uniqueFile(downloads, safeName)
                // A null input stream from the resolver is reported as an unreadable source rather
                // than leaving an empty destination silently.
                context.contentResolver.openInputStream(sourceUri.toUri())?.use { input ->
                    FileOutputStream(destination).use { output -> input.copyTo(output) }
                } ?: throw DeviceStorageException("The finished file could not be read back.")

                MediaScannerConnection.scanFile(context, arrayOf(destination.absolutePath), null, null)
                return@AsyncFunction mapOf("uri" to Uri.fromFile(destination).toString(), "name" to destination.name, "folder" to Environment.DIRECTORY_DOWNLOADS)
            }

            val resolver = context.contentResolver
            val source = sourceUri.toUri()
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until the
                // update below clears it after the copy finishes.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // insert returns null when the provider refuses the row, which is turned into a
            // DeviceStorageException instead of a null result.
            val destination = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw DeviceStorageException("Android did not allow a file to be created in Downloads.")
            try {
                resolver.openInputStream(source)?.use { input ->
                    resolver.openOutputStream(destination)?.use { output -> input.copyTo(output) } ?: throw DeviceStorageException("Android did not open the Downloads file for writing.")
                } ?: throw DeviceStorageException("The finished file could not be read back.")
            } catch (error: Throwable) {
                runCatching { resolver.delete(destination, null, null) }
                throw error
            }
            resolver.update(destination, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            // The stored display name is read back because the provider may store a different name
            // than safeName; safeName is used only when that lookup yields nothing.
            mapOf("uri" to destination.toString(), "name" to (queryDisplayName(destination) ?: safeName), "folder" to Environment.DIRECTORY_DOWNLOADS)
        }

        AsyncFunction("listDocuments") { mimeTypes: List<String>, extensions: List<String> ->
            val externalUri = MediaStore.Files.getContentUri("external")
            val selectionParts = mutableListOf<String>()
            val selectionArguments = mutableListOf<String>()
            // Every filter adds one clause and one argument in the same order, and the clauses are
            // joined with OR, so a row matching any MIME type or extension is returned.
            mimeTypes.forEach { mimeType -> selectionParts += "${MediaStore.Files.FileColumns.MIME_TYPE} = ?"; selectionArguments += mimeType }
            // Example: mimeTypes ["application/pdf"] and extensions ["docx"] give two clauses with
            // arguments "application/pdf" and "%.docx", the second matching any display name
            // ending in ".docx".
            extensions.forEach { extension -> selectionParts += "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"; selectionArguments += "%.$extension" }
            // With no filters at all an empty list is returned instead of querying every file.
            if (selectionParts.isEmpty()) { return@AsyncFunction emptyList<Map<String, Any?>>() }

            val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.MIME_TYPE)
            val documents = mutableListOf<Map<String, Any?>>()
            // Rows arrive newest first, so the 5,000 limit keeps the most recently modified
            // matches.
            context.contentResolver.query(externalUri, projection, selectionParts.joinToString(" OR "), selectionArguments.toTypedArray(), "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                var count = 0
                // At most 5,000 documents are returned.
                while (cursor.moveToNext() && count < 5_000) {
                    // Rows without a display name are skipped and do not count toward the limit.
                    cursor.getString(nameIndex)?.let { name ->
                        documents += mapOf(
                            "uri" to ContentUris.withAppendedId(externalUri, cursor.getLong(idIndex)).toString(),
                            "name" to name,
                            "size" to cursor.getLong(sizeIndex),
                            "modifiedAt" to cursor.getLong(modifiedIndex) * 1_000L,
                            "mimeType" to cursor.getString(mimeIndex)
                        )
                        count += 1
                    }
                }
            }
            documents
        }

        // Returns true only when at least one row was deleted; an exception, such as a URI the app
        // may not delete, gives false.
        AsyncFunction("deleteDocument") { uriString: String -> runCatching { context.contentResolver.delete(uriString.toUri(), null, null) > 0 }.getOrDefault(false) }
    }

    /**
     * Reads column 0 because the projection holds only DISPLAY_NAME; a query error, null cursor or
     * empty result all give null.
     */
    private fun queryDisplayName(uri: Uri): String? = runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } }.getOrNull()

    private fun uniqueFile(directory: File, filename: String): File {
        // The split happens at the first dot, so "report.final.pdf" gets the candidates "report
        // (1).final.pdf", "report (2).final.pdf" and so on; a name starting with a dot, or having
        // none, gets the number at the end.
        val dot = filename.indexOf('.')
        val base = if (dot > 0) filename.substring(0, dot) else filename
        val extension = if (dot > 0) filename.substring(dot) else ""
        var candidate = File(directory, filename); var sequence = 1
        // The loop stops once a candidate does not exist or after "(999)" has been tried.
        while (candidate.exists() && sequence < 1_000) { candidate = File(directory, "$base ($sequence)$extension"); sequence += 1 }
        return candidate
    }
}

// The characters an Android (FAT) file name can't hold, and control characters.
private val invalidFilenameCharacters = Regex("[\"*/:<>?\\\\|\\p{Cntrl}]")

/**
 * Coded error thrown by saveToDownloads when Downloads is unavailable, refuses a new entry, or a
 * stream cannot be opened; it carries the message given at the throw site.
 */
class DeviceStorageException(message: String) : CodedException(message)
