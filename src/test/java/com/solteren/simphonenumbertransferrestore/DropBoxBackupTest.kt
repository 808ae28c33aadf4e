/*
 * Hosts a DropBoxBackup fragment in a bare AppCompatActivity and checks its view. The root is a
 * RelativeLayout, also exposed as relatvmain; the googledrive id holds a Dropbox sign-in button;
 * and the list has a LinearLayoutManager.
 */
package com.solteren.simphonenumbertransferrestore

import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DropBoxBackupTest {
    @Test
    fun dropBoxTabShowsItsButtonAndList() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val tab = DropBoxBackup()
        // commitNow attaches the fragment at once, so requireView works on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val view = tab.requireView()
        assertTrue(view is RelativeLayout)
        assertSame(view, tab.relatvmain)
        assertEquals("Sign in with Dropbox", view.findViewById<Button>(R.id.googledrive).text.toString())
        assertTrue(view.findViewById<RecyclerView>(R.id.recyclerview).layoutManager is LinearLayoutManager)
        // performClick returns true only when a click listener ran, so this checks that the button
        // has one.
        assertTrue(view.findViewById<Button>(R.id.googledrive).performClick())
    }
}
