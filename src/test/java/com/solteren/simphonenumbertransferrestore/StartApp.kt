/*
 * Starts the app through AppHost.launch and checks that MainActivity is reached and shows its
 * Backup button. It then waits until the store's ad settings hold a banner key, and writes a
 * screenshot of the window, printing where the file went.
 */
package com.solteren.simphonenumbertransferrestore

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the launcher activity, the splash's hand-over to MainActivity, and a picture of the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AppHost.bringUp()
        val main = AppHost.launch().get()
        assertTrue(main is MainActivity)
        assertEquals("Backup", main.findViewById<Button>(R.id.backup).text.toString())
        AppHost.waitFor("the app settings") { ThisApp.store.state.adsbanner.has("banner") }
        val png = AppHost.screenshot(main.window.decorView, "main_activity.png")
        println("Started ${main.localClassName}; screen written to ${png.absolutePath}")
    }
}
