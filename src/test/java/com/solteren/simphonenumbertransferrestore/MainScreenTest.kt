/*
 * Robolectric tests of the main screen, driven by clicks on its real views. With both contacts
 * permissions granted, each of the three buttons starts its own activity. Without them, a click
 * starts nothing, shows a toast and asks again. At start the screen asks once, with code 101. The
 * settings sheet lists five rows, two of which start share and rate intents. Started intents are
 * read from the activity shadow's queue, and each nextStartedActivity call takes one off it.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = AppHost.bringUp()

    /**
     * Returns a MainActivity that has been created, started and resumed with its window shown, so
     * its views can be found and clicked.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    @Test
    fun eachButtonOpensItsScreenOnceContactsMayBeWritten() {
        // Granted before the activity is built, so it starts already holding both permissions.
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        val main = main()
        mapOf(R.id.backup to BackupActivity::class.java, R.id.restore to RestoreActivity::class.java,
            R.id.vceditor to VcEditorActivity::class.java).forEach { (button, screen) ->
            main.findViewById<Button>(button).performClick()
            // Each pass takes the oldest queued intent, so it checks the intent that its own click
            // started.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun withoutPermissionAButtonAsksForItAndStays() {
        val main = main()
        // Empties the queue of anything started during setup, so the null below can only come from
        // the click.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<Button>(R.id.restore).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Please allow permission first, Read Contacts permission denied", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.isNotEmpty())

        // Without this reset the earlier toast would still be the latest, hiding whether the grant
        // shows one.
        ShadowToast.reset()
        // The result is delivered by hand, with the same code 101 that the start asks with.
        main.onRequestPermissionsResult(101, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowToast.getTextOfLatestToast())
        main.onRequestPermissionsResult(101, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Read Contacts permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionsAreAskedForInOneRequestThatHoldsWriteContacts() {
        val main = main()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        // take(2) lets the request hold more permissions after these two.
        assertEquals(listOf(READ_CONTACTS, WRITE_CONTACTS), asked.requestedPermissions.take(2))
        assertNull(ShadowToast.getTextOfLatestToast())

        // With only read access granted, the vceditor click must still ask, and WRITE_CONTACTS
        // must be among the permissions asked for.
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS)
        main.findViewById<Button>(R.id.vceditor).performClick()
        assertTrue(WRITE_CONTACTS in shadowOf(main).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun settingsSheetListsItsEntriesAndSharesOrRates() {
        val main = main()
        main.findViewById<ImageView>(R.id.settings).performClick()
        AppHost.waitFor("the settings sheet") { main.supportFragmentManager.findFragmentByTag("ModalBottomSheet")?.view != null }
        val list = main.supportFragmentManager.findFragmentByTag("ModalBottomSheet")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerviewBottomset)
        // A RecyclerView adds no child rows until it is measured and laid out, and childCount
        // counts only laid-out rows, so the 1200-pixel height must fit all five.
        list.measure(0, 0); list.layout(0, 0, 480, 1200)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.rname).text.toString() }
        assertEquals(listOf("Privacy Policy", "Terms & Conditions", "Share Us", "Rate Us", "App Version:1.0"), rows)

        list.getChildAt(2).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${main.packageName}"))

        list.getChildAt(3).performClick()
        val rate = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=${main.packageName}", rate.dataString)

        shadowOf(main).clearNextStartedActivities()
        // Index 0 is the Privacy Policy row, which is expected to start no activity at all.
        list.getChildAt(0).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
