/*
 * Shows two restore sources as swipeable tabs: the local backup list first and the Drive backup
 * second. Both pages sit in one pager adapter, and the tab bar reads its tabs from it. The back
 * icon just finishes the activity.
 */
package com.solteren.simphonenumbertransferrestore

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class RestoreActivity : AppCompatActivity() {
    private lateinit var tab: TabLayout
    private lateinit var pager: ViewPager
    lateinit var backbutton: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_restore)
        pager = findViewById<ViewPager>(R.id.pager)
        tab = findViewById<TabLayout>(R.id.tab_layout)
        backbutton = findViewById<ImageView>(R.id.back)

        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(RestoreContactList(), "Local ")
        adapter.addFragment(DriveBackup(), "Google Drive")

        backbutton.setOnClickListener {
            finish()
        }
        pager.adapter = adapter
        // Builds the tabs from the adapter already set on the pager, so the tab order matches the
        // addFragment order.
        tab.setupWithViewPager(pager)
    }
}
