/*
 * Drives the backup and local restore screens through AppHost. Each test opens a screen from
 * MainActivity, backs up through the folder picker into storage/Backups, and checks the written
 * file, the progress display and the stored preferences. It also checks the share and view intents
 * built from the last backup. setUp runs before each test: it resets storage and the servers and
 * grants the contact and storage permissions the screens read. The expected names and numbers are
 * those held by the contacts provider that AppHost registers.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val folder get() = File(AppHost.storage, "Backups")
    private val prefs get() = AppHost.prefs

    @Before
    fun setUp() {
        AppHost.bringUp()
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    @Test
    fun backupScreenCountsThePhoneRows() {
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        // The header says 4 while the backup below writes 3 cards, one of which carries two
        // numbers, so the header counts phone rows rather than contacts.
        assertEquals("4 Contacts", screen.findViewById<TextView>(R.id.totalcount).text.toString())
        // The Drive upload button stays hidden until a backup exists; the next test sees it turn
        // visible.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.driveupload).visibility)
        screen.findViewById<ImageView>(R.id.back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backupWritesEveryContactIntoTheChosenFolder() {
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        val file = AppHost.backUp(screen)
        assertEquals(folder, file.parentFile)
        // Names are Contacts_, then a date and a six-digit time of day, so two backups in the same
        // second would get the same name.
        assertTrue(file.name.matches(Regex("Contacts_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.vcf")))
        val text = file.readText()
        assertEquals(3, Regex("BEGIN:VCARD").findAll(text).count())
        assertTrue(text.contains("FN:Alice Archer") && text.contains("FN:Carol Cooper"))
        // One contact's two numbers sit on consecutive TEL lines, work before cell, with the type
        // written in upper case.
        assertTrue(text.contains("TEL;TYPE=WORK:+1 555 0200\nTEL;TYPE=CELL:+1 555 0201"))
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.Prog).progress)
        assertEquals("100%", screen.findViewById<TextView>(R.id.txtper).text.toString())
        // The toast, the "Last backup on" label, lastFileName and the backupList entry must all
        // agree on this one file.
        assertEquals("Backup file save on path $file", ShadowToast.getTextOfLatestToast())
        assertEquals("Last backup on ${prefs.getString("lastUpdate", null)}", screen.findViewById<TextView>(R.id.updatelast).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.driveupload).visibility)
        assertEquals(file.name, prefs.getString("lastFileName", null))
        // backupList is a JSON array of objects; after one backup its only entry, at index 0,
        // names this file.
        assertEquals(file.name, JSONArray(prefs.getString("backupList", null)).getJSONObject(0).getString("fileName"))

        // Without the pause the second backup could reuse the first name, and the second != file
        // check would fail.
        Thread.sleep(1000) // backups are named to the second
        val second = AppHost.backUp(screen)
        assertTrue(second != file && second.isFile)
        // Each backup appends an entry to backupList, so two backups give length 2.
        assertEquals(2, JSONArray(prefs.getString("backupList", null)).length())
    }

    @Test
    fun shareSendsTheLastBackupOrSaysThereIsNone() {
        val screen = AppHost.open(R.id.backup, BackupActivity::class.java)
        // Cleared so nextStartedActivity below reflects only the share click.
        shadowOf(screen).clearNextStartedActivities()
        screen.findViewById<Button>(R.id.share).performClick()
        // Before any backup the share button only toasts and starts no activity.
        assertEquals("There is no file to share", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        val file = AppHost.backUp(screen)
        screen.findViewById<Button>(R.id.share).performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The stream is a content uri on the app's provider authority, under external_files, then
        // the path within shared storage.
        assertEquals("content://com.solteren.simphonenumbertransferrestore.provider/external_files/Backups/${file.name}",
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun localRestoreListsTheBackupsAndRestoresOrSharesOne() {
        val file = AppHost.backUp(AppHost.open(R.id.backup, BackupActivity::class.java))
        val restore = AppHost.open(R.id.restore, RestoreActivity::class.java)
        val tabs = restore.findViewById<TabLayout>(R.id.tab_layout)
        // The first tab title carries a trailing space, and the match is exact.
        assertEquals(listOf("Local ", "Google Drive"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, restore.findViewById<ViewPager>(R.id.pager).currentItem)

        val list = restore.findViewById<RecyclerView>(R.id.recyclerview)
        // Measure and layout give the RecyclerView a size so it creates row views; without them
        // getChildAt(0) returns null.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        assertEquals(file.name, row.findViewById<TextView>(R.id.name_file).text.toString())
        // The row's date is the same lastUpdate string that the backup screen shows.
        assertEquals(prefs.getString("lastUpdate", null), row.findViewById<TextView>(R.id.datelast).text.toString())
        val uri = "content://com.solteren.simphonenumbertransferrestore.provider/external_files/Backups/${file.name}"

        row.findViewById<View>(R.id.contactmain).performClick()
        // A row tap opens a two-item dialog: item 0 views the file and item 1 shares it, both
        // through the same content uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val view = shadowOf(restore).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/x-vcard", view.type)
        // The view intent must grant read permission, since the receiving app opens the file
        // through the provider uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(uri, view.dataString)

        row.findViewById<View>(R.id.contactmain).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val share = shadowOf(restore).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        restore.findViewById<ImageView>(R.id.back).performClick()
        // The back icon finishes the restore screen.
        assertTrue(restore.isFinishing)
    }
}
