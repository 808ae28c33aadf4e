package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.angads25.filepicker.model.FileListItem
import com.github.angads25.filepicker.model.MarkedItemList
import com.github.angads25.filepicker.view.FilePickerDialog
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val folder get() = File(Environment.getExternalStorageDirectory(), "Backups").apply { mkdirs() }
    private val prefs get() = AppHost.app.getSharedPreferences("LocalUpdate", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AppHost.bringUp()
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    private fun open(button: Int): android.app.Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(button).performClick()
        return AppHost.follow(main, if (button == R.id.backup) BackupActivity::class.java else RestoreActivity::class.java).get()
    }

    /** Backup → the folder picker → [folder] → Select, then waits for the worker to finish. */
    private fun backUp(screen: BackupActivity): File {
        val before = prefs.getString("backupList", "[]")
        screen.findViewById<Button>(R.id.backup).performClick()
        val picker = ShadowDialog.getLatestDialog() as FilePickerDialog
        assertTrue(picker.isShowing)
        MarkedItemList.clearSelectionList()
        MarkedItemList.addSelectedItem(FileListItem().apply { filename = folder.name; location = folder.absolutePath; isDirectory = true })
        picker.findViewById<Button>(com.github.angads25.filepicker.R.id.select).performClick()
        AppHost.waitFor("the backup") { prefs.getString("backupList", "[]") != before }
        return File(prefs.getString("lastFilePath", null)!!)
    }

    @Test
    fun backupScreenCountsThePhoneRows() {
        val screen = open(R.id.backup)
        assertEquals("4 Contacts", screen.findViewById<TextView>(R.id.totalcount).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.driveupload).visibility)
        screen.findViewById<ImageView>(R.id.back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backupWritesEveryContactIntoTheChosenFolder() {
        val screen = open(R.id.backup) as BackupActivity
        val file = backUp(screen)
        assertEquals(folder, file.parentFile)
        assertTrue(file.name.matches(Regex("Contacts_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.vcf")))
        val text = file.readText()
        assertEquals(3, Regex("BEGIN:VCARD").findAll(text).count())
        assertTrue(text.contains("FN:Alice Archer") && text.contains("FN:Carol Cooper"))
        assertTrue(text.contains("TEL;TYPE=WORK:+1 555 0200\nTEL;TYPE=CELL:+1 555 0201"))
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.Prog).progress)
        assertEquals("100%", screen.findViewById<TextView>(R.id.txtper).text.toString())
        assertEquals("Backup file save on path $file", ShadowToast.getTextOfLatestToast())
        assertEquals("Last backup on ${prefs.getString("lastUpdate", null)}", screen.findViewById<TextView>(R.id.updatelast).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.driveupload).visibility)
        assertEquals(file.name, prefs.getString("lastFileName", null))
        assertEquals(file.name, JSONArray(prefs.getString("backupList", null)).getJSONObject(0).getString("fileName"))

        Thread.sleep(1000) // backups are named to the second
        val second = backUp(screen)
        assertTrue(second != file && second.isFile)
        assertEquals(2, JSONArray(prefs.getString("backupList", null)).length())
    }

    @Test
    fun shareSendsTheLastBackupOrSaysThereIsNone() {
        val screen = open(R.id.backup) as BackupActivity
        shadowOf(screen).clearNextStartedActivities()
        screen.findViewById<Button>(R.id.share).performClick()
        assertEquals("There is no file to share", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        val file = backUp(screen)
        screen.findViewById<Button>(R.id.share).performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content://com.solteren.simphonenumbertransferrestore.provider/external_files/Backups/${file.name}",
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun localRestoreListsTheBackupsAndRestoresOrSharesOne() {
        val file = backUp(open(R.id.backup) as BackupActivity)
        val restore = open(R.id.restore)
        val tabs = restore.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Local ", "Google Drive"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, restore.findViewById<ViewPager>(R.id.pager).currentItem)

        val list = restore.findViewById<RecyclerView>(R.id.recyclerview)
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        assertEquals(file.name, row.findViewById<TextView>(R.id.name_file).text.toString())
        assertEquals(prefs.getString("lastUpdate", null), row.findViewById<TextView>(R.id.datelast).text.toString())
        val uri = "content://com.solteren.simphonenumbertransferrestore.provider/external_files/Backups/${file.name}"

        row.findViewById<View>(R.id.contactmain).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val view = shadowOf(restore).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/x-vcard", view.type)
        assertEquals(uri, view.dataString)

        row.findViewById<View>(R.id.contactmain).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val share = shadowOf(restore).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        restore.findViewById<ImageView>(R.id.back).performClick()
        assertTrue(restore.isFinishing)
    }
}
