package devicestorage

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import java.io.FileNotFoundException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceStorageModuleTest {
    /**
     * module and definition both come from this one start.
     */
    private val started = startModule()
    private val module = started.first
    private val definition = started.second
    private val application = RuntimeEnvironment.getApplication()
    private val files = MediaStore.Files.getContentUri("external")
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun call(name: String, vararg args: Any?) = definition.call(name, *args)
    /**
     * Overwrites Build.VERSION.SDK_INT by reflection so that version-gated branches run.
     * restoreSdk sets it back to 35 after every test.
     */
    private fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    private fun source(text: String) = Uri.fromFile(File.createTempFile("source", ".txt").apply { writeText(text) }).toString()
    /**
     * Saves the five bytes of "hello" as text/plain under the given name and returns the module's
     * uri/name/folder map.
     */
    private fun save(name: String) = call("saveToDownloads", source("hello"), name, "text/plain") as Map<*, *>
    private fun rows() = application.contentResolver.query(files, null, null, null, null)!!.use { it.count }
    /**
     * Removes and returns the oldest started intent that has not yet been taken.
     */
    private fun startedIntent() = shadowOf(application).nextStartedActivity

    @After
    fun restoreSdk() = sdk(Build.VERSION_CODES.VANILLA_ICE_CREAM)

    @Test
    fun definesItsNameAndConstants() {
        assertEquals("DeviceStorage", definition.name)
        assertEquals(mapOf("isAvailable" to true, "downloadsFolderName" to "Download"), definition.constants)
    }

    @Test
    fun hasFullFileAccessChecksTheGrantFromROnAndTheReadPermissionBefore() {
        // At 35, with Robolectric's default app-op mode, the call gives true. Setting the op to
        // ignored makes it false.
        assertEquals(true, call("hasFullFileAccess"))
        shadowOf(application.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), application.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("hasFullFileAccess"))
        // Below R the app op no longer counts, and only READ_EXTERNAL_STORAGE decides: false until
        // it is granted, then true.
        sdk(Build.VERSION_CODES.Q)
        assertEquals(false, call("hasFullFileAccess"))
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(true, call("hasFullFileAccess"))
    }

    @Test
    fun openFullFileAccessSettingsStartsTheGeneralListWhenNoScreenResolvesTheApp() {
        // By default no activity resolves the app-specific intent, so the general all-files list
        // is opened.
        call("openFullFileAccessSettings")
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, startedIntent().action)
    }

    @Test
    fun openFullFileAccessSettingsPrefersTheAppsOwnScreenAndNeedsAnActivity() {
        val own = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${application.packageName}"))
        // Once the app's own screen resolves, that screen wins. Intents are compared through
        // toUri(0) because Intent has no value equality.
        shadowOf(application.packageManager).addResolveInfoForIntent(own, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "AllFiles" } })
        call("openFullFileAccessSettings")
        assertEquals(own.toUri(0), startedIntent().toUri(0))
        // At Q, which has no all-files access setting, the app's details screen is opened for the
        // same package: URI.
        sdk(Build.VERSION_CODES.Q)
        call("openFullFileAccessSettings")
        assertEquals(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, own.data).toUri(0), startedIntent().toUri(0))
        // Without a current activity there is nothing to start from, so the call throws
        // MissingActivity.
        module.appContext.currentActivity = null
        assertThrows(Exceptions.MissingActivity::class.java) { call("openFullFileAccessSettings") }
    }

    @Test
    fun persistUriPermissionTakesAReadGrantOnContentUrisOnly() {
        // A content URI is persisted as a grant and gives true. A file URI gives false.
        assertEquals(true, call("persistUriPermission", "content://media/external/file/1"))
        assertEquals(listOf(Uri.parse("content://media/external/file/1")), application.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(false, call("persistUriPermission", "file:///tmp/a.pdf"))
    }

    @Test
    fun describeDocumentDescribesFileAndContentDocuments() {
        val file = File.createTempFile("notes", ".txt").apply { writeText("hello") }
        val uri = Uri.fromFile(file).toString()
        // For a file URI, size is the 5 bytes of "hello", modifiedAt is lastModified in
        // milliseconds, and the MIME type is null.
        assertEquals(mapOf("uri" to uri, "name" to file.name, "size" to 5L, "modifiedAt" to file.lastModified(), "mimeType" to null), call("describeDocument", uri))
        val saved = save("notes.txt")["uri"]
        assertEquals(mapOf("uri" to saved, "name" to "notes.txt", "size" to 5L, "modifiedAt" to 0L, "mimeType" to "text/plain"), call("describeDocument", saved))
    }

    @Test
    fun describeDocumentGivesNullForWhatItCannotRead() {
        // A missing file and a row id that does not exist both give null rather than an error.
        assertNull(call("describeDocument", "file:///no/such.pdf"))
        assertNull(call("describeDocument", "content://media/external/file/99"))
    }

    @Test
    fun saveToDownloadsCopiesThroughMediaStoreUnderACleanName() {
        val saved = save("a<b>:c?.txt")
        assertEquals(mapOf("uri" to "content://media/external/downloads/1", "name" to "abc.txt", "folder" to "Download"), saved)
        assertEquals("hello", File(downloads, "abc.txt").readText())
        // After the copy the row is no longer pending, and its size of 5 has been filled in.
        application.contentResolver.query(files, arrayOf(MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE), null, null, null)!!
            .use { it.moveToFirst(); assertEquals(listOf(0L, 5L), listOf(it.getLong(0), it.getLong(1))) }
    }

    @Test
    fun saveToDownloadsRemovesItsPendingRowWhenTheCopyFails() {
        // The copy throws, and the row inserted before it is removed, so no rows remain.
        assertThrows(FileNotFoundException::class.java) { call("saveToDownloads", "file:///no/such.pdf", "a.pdf", "application/pdf") }
        assertEquals(0, rows())
    }

    @Test
    fun saveToDownloadsBeforeQNumbersTakenNamesAndNamesEmptyOnesDocument() {
        sdk(Build.VERSION_CODES.P)
        val saved = listOf("report.tar.gz", "report.tar.gz", ".env", ".env", "/").map { save(it) }
        assertEquals(listOf("report.tar.gz", "report (1).tar.gz", ".env", ".env (1)", "document"), saved.map { it["name"] })
        assertEquals(Uri.fromFile(File(downloads, "report (1).tar.gz")).toString(), saved[1]["uri"])
        assertEquals("hello", File(downloads, "report (1).tar.gz").readText())
    }

    @Test
    fun listDocumentsMatchesAnyMimeTypeOrExtensionNewestFirst() {
        // The modified times are 100, 300, 200 and 400 s. The PNG matches neither filter, mid.bin
        // passes by its PDF type and new.txt by its extension.
        listOf("old.pdf" to "application/pdf", "new.txt" to "text/plain", "mid.bin" to "application/pdf", "photo.png" to "image/png").forEachIndexed { index, (name, type) -> insert(name, type, listOf(100L, 300L, 200L, 400L)[index]) }
        val listed = call("listDocuments", listOf("application/pdf"), listOf("txt")) as List<*>
        assertEquals(listOf("new.txt", "mid.bin", "old.pdf"), listed.map { (it as Map<*, *>)["name"] })
        // new.txt is row 2. Its size is the column default of 0, and modifiedAt is 300 s × 1000 =
        // 300000 ms.
        assertEquals(mapOf("uri" to "content://media/external/file/2", "name" to "new.txt", "size" to 0L, "modifiedAt" to 300_000L, "mimeType" to "text/plain"), listed[0])
    }

    @Test
    fun listDocumentsNeedsAFilterAndStopsAtFiveThousand() {
        // With both filters empty nothing is listed. With the pdf filter, the 5001 rows are cut to
        // 5000.
        repeat(5_001) { insert("$it.pdf", "application/pdf", it.toLong()) }
        assertEquals(emptyList<Any>(), call("listDocuments", emptyList<String>(), emptyList<String>()))
        assertEquals(5_000, (call("listDocuments", emptyList<String>(), listOf("pdf")) as List<*>).size)
    }

    @Test
    fun deleteDocumentDeletesTheRowAndItsFileOnce() {
        val uri = save("gone.txt")["uri"]
        assertEquals(true, call("deleteDocument", uri))
        assertEquals(0, rows())
        assertFalse(File(downloads, "gone.txt").exists())
        assertEquals(false, call("deleteDocument", uri))
    }

    @Test
    fun jobsFailWithReactContextLostWhenTheContextIsGone() {
        // With the react context set to null, the job throws ReactContextLost instead of running.
        module.appContext.reactContext = null
        assertThrows(Exceptions.ReactContextLost::class.java) { call("describeDocument", "content://media/external/file/1") }
    }

    /**
     * Inserts a row with no relative path and no file behind it. The date is in seconds.
     */
    private fun insert(name: String, type: String, modified: Long) = application.contentResolver.insert(files, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, type); put(MediaStore.MediaColumns.DATE_MODIFIED, modified)
    })
}
