package com.solteren.simphonenumbertransferrestore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import com.github.angads25.filepicker.model.FileListItem
import com.github.angads25.filepicker.model.MarkedItemList
import com.github.angads25.filepicker.view.FilePickerDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import standin.ContactsProviderStandIn
import standin.DriveServer
import standin.SettingsServer
import java.io.File
import java.io.FileOutputStream

/**
 * The host that the tests and the start share: brings up the stand-ins of stubs/host the way the device and
 * the network have them, and starts the app from the manifest's launcher activity.
 */
object AppHost {
    val app: ThisApp get() = RuntimeEnvironment.getApplication() as ThisApp

    /** The device's shared storage: one place for the whole run, as on a device, emptied for each test. */
    val storage = File("target/external-storage").absoluteFile

    fun bringUp() {
        storage.deleteRecursively()
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        SettingsServer.start()
        DriveServer.root.deleteRecursively()
        DriveServer.pageSize = 100
        DriveServer.start()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, "com.android.contacts")
    }

    /** Runs the main looper until [done] holds, letting worker threads and servers answer meanwhile. */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            val ok = done()
            shadowOf(Looper.getMainLooper()).idle() // also runs what was posted before [done] held
            if (ok) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The launcher activity as Android resolves it; its splash hands over to the screen it starts. */
    fun launch(): ActivityController<out Activity> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        val began = System.currentTimeMillis() // before onCreate, where the splash's 2 s begin
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launcher).setup()
        shadowOf(splash.get()).clearNextStartedActivities()
        var next: Intent? = null
        waitFor("the splash to hand over and finish", 5) {
            next = next ?: shadowOf(splash.get()).nextStartedActivity
            next != null && splash.get().isFinishing
        }
        if (System.currentTimeMillis() - began < 1900) throw AssertionError("the splash handed over before 2 s")
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().visible()
    }

    /** Opens the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        if (intent.component?.className != type.name) throw AssertionError("started $intent, not ${type.name}")
        return Robolectric.buildActivity(type, intent).setup().visible()
    }

    val prefs: SharedPreferences get() = app.getSharedPreferences("LocalUpdate", Context.MODE_PRIVATE)

    /** MainActivity, then its [button]'s screen. */
    fun <T : Activity> open(button: Int, screen: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(button).performClick()
        return follow(main, screen).get()
    }

    /** In the folder picker that shows, marks [file] (as a tap on its row does) and presses Select. */
    fun pick(file: File) {
        val picker = ShadowDialog.getLatestDialog() as FilePickerDialog
        if (!picker.isShowing) throw AssertionError("the file picker is not showing")
        MarkedItemList.clearSelectionList()
        MarkedItemList.addSelectedItem(FileListItem().apply { filename = file.name; location = file.absolutePath; isDirectory = file.isDirectory })
        picker.findViewById<Button>(com.github.angads25.filepicker.R.id.select).performClick()
    }

    /** Backup → the folder picker → storage's Backups folder → Select; waits for the worker to record the backup. */
    fun backUp(screen: BackupActivity): File {
        val before = prefs.getString("backupList", "[]")
        screen.findViewById<Button>(R.id.backup).performClick()
        pick(File(storage, "Backups").apply { mkdirs() })
        waitFor("the backup") { prefs.getString("backupList", "[]") != before }
        return File(prefs.getString("lastFilePath", null)!!)
    }

    fun screenshot(root: View, name: String, width: Int = 480, height: Int = 800): File {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
