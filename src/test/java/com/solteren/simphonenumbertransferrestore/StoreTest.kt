/*
 * Drives the app's store through its reducer and reads the state back. Likes are replaced
 * wholesale, then toggled by value, and the ad JSON and active-ad number are replaced. likes()
 * runs the main looper's pending tasks before reading likeArray, so updates posted there are
 * visible.
 */
package com.solteren.simphonenumbertransferrestore

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = ThisApp.store

    private fun likes(): List<Int> {
        shadowOf(Looper.getMainLooper()).idle()
        return store.state.likeArray.value!!.toList()
    }

    @Test
    fun likesToggleByValueAndAdSettingsAreReplaced() {
        store.reducer.replaceLike(arrayListOf(9, 5))
        assertEquals(listOf(9, 5), likes())
        store.reducer.addOrRemoveLike(3)
        assertEquals(listOf(9, 5, 3), likes())
        // 9 is already held, so it is removed rather than appended, and the order of the rest is
        // kept.
        store.reducer.addOrRemoveLike(9)
        assertEquals(listOf(5, 3), likes())

        val ads = JSONObject().put("banner", "b")
        store.reducer.replaceAdbanner(ads)
        store.reducer.replaceactiveads(1)
        // Requires the state to hold the very object that was passed in, not a copy.
        assertSame(ads, store.state.adsbanner)
        assertEquals(1, store.state.active_ad)
    }
}
