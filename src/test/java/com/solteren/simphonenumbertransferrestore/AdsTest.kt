/*
 * Checks how ad settings travel through the app. SettingsServer serves a JSON file, MainActivity's
 * start loads it into ThisApp.store, and the adView frames of the main and backup screens build an
 * AdView from the stored banner id. The backup button shows an interstitial before it opens its
 * screen. setUp brings up the host before each test, and tearDown puts back the served file and
 * restarts the server, because one test swaps the file and another stops the server. The last test
 * checks the error toast shown when no settings can be fetched.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.SettingsServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Read once per test instance, before any test replaces the file, so tearDown can hand the
     * default file back to the server for the next test.
     */
    private val servedData = SettingsServer.dataFile

    @Before
    fun setUp() = AppHost.bringUp()

    @After
    fun tearDown() {
        SettingsServer.dataFile = servedData
        // Restarting is needed after serverDownShowsTheError, which leaves the server stopped.
        SettingsServer.start()
    }

    /**
     * The frame holds the AdView as its first child; the cast fails if the frame is empty or holds
     * another view.
     */
    private fun banner(adView: FrameLayout) = adView.getChildAt(0) as AdView

    @Test
    fun servedSettingsReachTheStoreAndTheAdViews() {
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val adView = main.findViewById<FrameLayout>(R.id.adView)
        // Settings arrive off the main thread, so the test runs the looper until the frame turns
        // visible instead of asserting straight after setup.
        AppHost.waitFor("the banner") { adView.visibility == View.VISIBLE }

        val ads = ThisApp.store.state.adsbanner
        assertEquals("ca-app-pub-1/cbafed", ads.getString("banner"))
        assertEquals("ca-app-pub-1/ihglkj", ads.getString("ad_interstitial"))
        assertEquals("ca-app-pub-1/onmrqp", ads.getString("native"))
        assertEquals("admob", ads.getString("ad_type"))
        assertEquals(1, ThisApp.store.state.active_ad)
        assertEquals("ca-app-pub-1/cbafed", banner(adView).adUnitId)
        assertEquals(View.VISIBLE, banner(adView).visibility)

        // Cleared so the check below sees only log lines from this click.
        ShadowLog.clear()
        main.findViewById<Button>(R.id.backup).performClick()
        // The interstitial logs "shown" with its unit id under the InterstitialAd tag; the id must
        // be the stored ad_interstitial, not the banner's.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").any { it.msg.startsWith("shown ca-app-pub-1/ihglkj") })

        val backup = AppHost.follow(main, BackupActivity::class.java).get()
        val backupAds = backup.findViewById<FrameLayout>(R.id.adView)
        AppHost.waitFor("the backup banner") { backupAds.visibility == View.VISIBLE }
        assertEquals("ca-app-pub-1/cbafed", banner(backupAds).adUnitId)
    }

    @Test
    fun facebookAdIdsAreKeptAsServed() {
        SettingsServer.dataFile = File.createTempFile("settings", ".json").apply {
            // The served text is edited in two places: ad_type becomes facebook_ads and active_ad
            // goes from "1" to "0". The replace is textual, so the second one matches only that
            // exact spacing.
            writeText(servedData.readText().replace("\"admob\"", "\"facebook_ads\"").replace("\"active_ad\": \"1\"", "\"active_ad\": \"0\""))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.waitFor("the settings") { ThisApp.store.state.adsbanner.optString("ad_type") == "facebook_ads" }
        // Only ad_type and active_ad changed in the file, yet the stored ids differ from those in
        // the admob test, so the stored ids depend on ad_type.
        assertEquals("ca-app-pub-1/abcdef", ThisApp.store.state.adsbanner.getString("banner"))
        assertEquals("ca-app-pub-1/ghijkl", ThisApp.store.state.adsbanner.getString("ad_interstitial"))
        // active_ad is served as a string and stored as the Int 0.
        assertEquals(0, ThisApp.store.state.active_ad)
        // With these settings no AdView is added to the main screen's frame.
        assertEquals(0, main.findViewById<FrameLayout>(R.id.adView).childCount)
    }

    @Test
    fun serverDownShowsTheError() {
        SettingsServer.stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only the "Error : " prefix is checked; the rest of the message is left open.
        AppHost.waitFor("the error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Error : ") == true }
    }
}
