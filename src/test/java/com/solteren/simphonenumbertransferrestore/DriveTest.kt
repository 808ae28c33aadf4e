/*
 * Exercises Google Drive upload and restore against DriveServer, which keeps files under a local
 * root and lists them through DriveServer.files(). Sign-in happens in two parts. signIn adds a
 * Google account to the AccountManager, and signInThrough answers the sign-in activity the app
 * starts with RESULT_OK. Upload puts the last local backup into a folder named "Contact Backup
 * Light" and stores that folder's id under folderId; restore lists the Drive backups page by page
 * and downloads a chosen one into shared storage before viewing or sharing it. Failures come from
 * stopping the server or from pointing its root at a plain file.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.DriveServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    /**
     * The account signIn registers; the helper test selects the same one on its credential.
     */
    private val account = Account("someone@example.com", "com.google")

    @Before
    fun setUp() {
        AppHost.bringUp()
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Adds the account to the shadow AccountManager; withoutAnAccountNothingIsUploaded shows that
     * nothing reaches Drive without this step.
     */
    private fun signIn() = shadowOf(AccountManager.get(AppHost.app)).addAccount(account)

    /**
     * Kept as a list rather than one match, so a duplicated backup folder shows up as size two.
     */
    private fun folders() = DriveServer.files().filter { it.getString("name") == "Contact Backup Light" }

    /** Taps [button] of [screen], then answers the sign-in screen that it asks for. */
    private fun signInThrough(screen: Activity, button: View) {
        button.performClick()
        // The click must start an activity for result with the sign-in action; the app continues
        // from the answer given below.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.action)
        // The result data is an empty Intent carrying no account, so the upload works only when
        // signIn has added one.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    private fun upload(screen: BackupActivity) {
        // Reset so the wait below cannot be met by the success toast of an earlier upload.
        ShadowToast.reset()
        signInThrough(screen, screen.findViewById<Button>(R.id.googleDrive))
        AppHost.waitFor("the upload") { ShadowToast.getTextOfLatestToast() == "Upload backup file on google drive successfully" }
    }

    @Test
    fun uploadPutsTheLastBackupIntoTheBackupFolder() {
        signIn()
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        val backup = AppHost.backUp(screen)
        upload(screen)
        // single() fails if the upload created no folder or more than one.
        val folder = folders().single()
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"))
        // The new folder's id is stored under folderId.
        assertEquals(folder.getString("id"), AppHost.prefs.getString("folderId", null))
        val uploaded = DriveServer.files().single { it.getString("name") == backup.name }
        assertEquals("text/vcard", uploaded.getString("mimeType"))
        assertEquals(folder.getString("id"), uploaded.getJSONArray("parents").getString(0))
        // The content DriveServer stored must equal the local backup byte for byte.
        assertArrayEquals(backup.readBytes(), DriveServer.content(uploaded.getString("id")).readBytes())

        // With the stored id removed, the second upload must find the existing folder by name
        // instead of creating another. The folder count stays 1, and folderId gets the same id
        // again.
        AppHost.prefs.edit().remove("folderId").commit()
        upload(screen)
        assertEquals(1, folders().size)
        assertEquals(folder.getString("id"), AppHost.prefs.getString("folderId", null))
        // Uploading the same backup twice gives two Drive files with that name; nothing is
        // replaced.
        assertEquals(2, DriveServer.files().count { it.getString("name") == backup.name })
    }

    @Test
    fun withoutAnAccountNothingIsUploaded() {
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        AppHost.backUp(screen)
        signInThrough(screen, screen.findViewById<Button>(R.id.googleDrive))
        // A condition that already holds makes waitFor idle the main looper once, so posted work
        // finishes before the checks.
        AppHost.waitFor("the main looper") { true }
        assertTrue(DriveServer.files().isEmpty())
        // Without an account Drive receives nothing and the screen stays open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun driveRestoreListsEveryPageAndRestoresOrSharesAFile() {
        signIn()
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        val first = AppHost.backUp(screen)
        upload(screen)
        Thread.sleep(1000) // backups are named to the second
        AppHost.backUp(screen)
        upload(screen)
        // Removing folderId makes restore look the folder up again. A pageSize of 1 spreads the
        // two files over two pages, so both rows appear only if every page is fetched.
        AppHost.prefs.edit().remove("folderId").commit()
        DriveServer.pageSize = 1

        val restore = AppHost.open(R.id.restore, RestoreActivity::class.java)
        // The Drive tab is one of the fragments the restore screen's pager added; single()
        // requires exactly one.
        val driveTab = restore.supportFragmentManager.fragments.filterIsInstance<DriveBackup>().single()
        val list = driveTab.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        signInThrough(restore, driveTab.requireView().findViewById<Button>(R.id.googledrive))
        // After a successful listing the tab removes its sign-in button, so the wait checks both
        // the row count and that the button is gone.
        AppHost.waitFor("both pages, without the sign-in button") {
            (list.adapter?.itemCount ?: 0) == 2 && driveTab.requireView().findViewById<View?>(R.id.googledrive) == null
        }
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        // Rows can come in either order, so the first backup's row is found by its name.
        val row = (0 until 2).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.name_file).text == first.name }
        val stored = DriveServer.files().single { it.getString("name") == first.name }
        // The date column shows the file's createdTime as DateTime's toString renders it.
        assertEquals(com.google.api.client.util.DateTime(stored.getString("createdTime")).toString(),
            row.findViewById<TextView>(R.id.datelast).text.toString())

        // Cleared so each pass of the loop reads only the activity its own option started.
        shadowOf(restore).clearNextStartedActivities()
        for ((option, action) in listOf(0 to Intent.ACTION_VIEW, 1 to Intent.ACTION_SEND)) {
            if (option == 1) Thread.sleep(1000) // downloads are named to the second
            row.findViewById<View>(R.id.contactmain).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
            var started: Intent? = null
            // The download finishes off the main thread, so the started intent is awaited rather
            // than read at once.
            AppHost.waitFor("the downloaded file") { started = shadowOf(restore).nextStartedActivity; started != null }
            assertEquals(action, started!!.action)
            val uri = if (option == 0) started!!.data!! else started!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            if (option == 0) assertEquals("text/x-vcard", started!!.type)
            if (option == 0) assertTrue(started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val name = uri.lastPathSegment!!
            // Downloads are named Contacts_Drive_ with a date and six-digit time, and land at the
            // top of shared storage, not in Backups.
            assertTrue(name, name.matches(Regex("Contacts_Drive_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.vcf")))
            assertEquals("content://com.solteren.simphonenumbertransferrestore.provider/external_files/$name", uri.toString())
            // The downloaded copy must match the first backup's bytes, which shows the chosen
            // row's file was fetched.
            assertArrayEquals(first.readBytes(), File(AppHost.storage, name).readBytes())
        }
    }

    /** Drive's files go to a path that is no folder, so listing finds none and creating fails. */
    private fun <T> withDriveUnwritable(run: () -> T): T {
        // Root is put back in finally, so the server works again for the rest of the test even
        // when the block throws.
        val root = DriveServer.root
        DriveServer.root = File(AppHost.storage, "not-a-folder").apply { writeText("") }
        try { return run() } finally { DriveServer.root = root }
    }

    /**
     * Only the "Error : " prefix is matched.
     */
    private fun waitForError(what: String) =
        AppHost.waitFor(what) { ShadowToast.getTextOfLatestToast()?.startsWith("Error : ") == true }

    @Test
    fun failedUploadsAreShownAndTheLoaderGoes() {
        signIn()
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        AppHost.backUp(screen)
        // Every failure must toast an error and hide progress_loader again; otherwise the wait
        // times out or the visibility check fails.
        fun failedUpload(what: String) {
            ShadowToast.reset()
            signInThrough(screen, screen.findViewById<Button>(R.id.googleDrive))
            waitForError(what)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_loader).visibility)
        }
        // With the server down, the first Drive call, the folder lookup, fails.
        DriveServer.stop()
        failedUpload("the failed folder lookup")
        DriveServer.start()
        // With the server up but unwritable, the lookup finds no folder and creating one fails.
        withDriveUnwritable { failedUpload("the failed folder creation") }
        // A good upload stores folderId, so the next failure happens while uploading into the
        // stored folder instead of during the lookup.
        upload(screen)
        DriveServer.stop()
        failedUpload("the failed upload into the stored folder")
    }

    @Test
    fun driveTabSurvivesACancelledSignInAndShowsDriveFailures() {
        val restore = AppHost.open(R.id.restore, RestoreActivity::class.java)
        val driveTab = restore.supportFragmentManager.fragments.filterIsInstance<DriveBackup>().single()
        val button = driveTab.requireView().findViewById<Button>(R.id.googledrive)
        button.performClick()
        // A cancelled sign-in returns null data; the tab must stay usable, since the same button
        // is pressed again below.
        shadowOf(restore).receiveResult(shadowOf(restore).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        // The account is added only now, so the cancel above ran with no account registered.
        signIn()
        DriveServer.stop()
        ShadowToast.reset()
        signInThrough(restore, button)
        waitForError("the failed folder lookup")
        DriveServer.start()
        ShadowToast.reset()
        withDriveUnwritable {
            signInThrough(restore, button)
            waitForError("the failed folder creation")
        }
        // Neither failure stored a folder id.
        assertNull(AppHost.prefs.getString("folderId", null))
        // After failures the sign-in button stays, unlike after a successful listing.
        assertTrue(driveTab.requireView().findViewById<View?>(R.id.googledrive) != null)
    }

    @Test
    fun driveHelperCreatesFindsUploadsAndGetsFiles() {
        signIn()
        // Builds a Drive client on the same account directly, without going through the screens.
        val credential = GoogleAccountCredential.usingOAuth2(AppHost.app, listOf(DriveScopes.DRIVE))
        credential.selectedAccount = account
        val drive = Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential).build()
        val helper = GoogleDriveHelper()
        // The name given is not checked; the returned id is what the later calls use.
        val folderId = helper.createFolder("ignored", drive)
        assertTrue(helper.doesFolderExist(folderId, drive))
        // An unknown id gives false rather than throwing.
        assertFalse(helper.doesFolderExist("no-such-folder", drive))
        val file = File(AppHost.storage, "one.vcf").apply { writeText("BEGIN:VCARD\nVERSION:3.0\nFN:One\nEND:VCARD\n") }
        val fileId = helper.uploadFile(folderId, "one.vcf", file.path, drive)
        assertEquals("one.vcf", helper.getFileById(fileId, drive)!!.name)
        assertArrayEquals(file.readBytes(), DriveServer.content(fileId).readBytes())
        // getFileById gives null for an unknown id.
        assertNull(helper.getFileById("no-such-file", drive))
    }
}
