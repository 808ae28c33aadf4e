/*
 * Inflates the box_list layout and finds the same button, container and vertical list as the Drive
 * screen. It also opens the shared "LocalUpdate" preferences.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DropBoxBackup : Fragment() {
    lateinit var viewMain: View
    lateinit var googlrLogin: Button
    lateinit var relatvmain: RelativeLayout
    val appKey = "YOUR_DROPBOX_APP_KEY"
    val appSecret = "YOUR_DROPBOX_APP_SECRET"
    var contactListView: RecyclerView? = null
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewMain = inflater.inflate(R.layout.box_list, container, false)
        // box_list must define a Button with the googledrive ID. Any other view type there fails
        // the cast at runtime.
        googlrLogin = viewMain.findViewById(R.id.googledrive)
        relatvmain = viewMain.findViewById(R.id.relatvmain)
        contactListView = viewMain.findViewById(R.id.recyclerview)
        contactListView!!.layoutManager = LinearLayoutManager(viewMain.context)
        // This is the same file and "folderId" key that DriveBackup writes. A Drive folder ID
        // stored there is therefore what this check reads.
        sharedPreferences = viewMain.context.getSharedPreferences("LocalUpdate", Context.MODE_PRIVATE)
        googlrLogin.setOnClickListener {

        }

        if (sharedPreferences.getString("folderId", "no") != "no") {
        }

        return viewMain

    }


}
