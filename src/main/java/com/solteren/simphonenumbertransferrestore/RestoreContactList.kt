/*
 * Lists locally saved backups: the fragment reads a JSON array string from private preferences and
 * hands the parsed array to ContactAdapter for a vertical RecyclerView.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

class RestoreContactList : Fragment(){
    var contactListView: RecyclerView? = null
    lateinit var viewMain: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewMain = inflater.inflate(R.layout.contact_list, container, false)
        contactListView = viewMain.findViewById<RecyclerView>(R.id.recyclerview)
        contactListView!!.layoutManager  = LinearLayoutManager(getContext())
        // MODE_PRIVATE: only this app can read this file.
        var sharedPreferences : SharedPreferences = viewMain.context.getSharedPreferences("LocalUpdate",Context.MODE_PRIVATE)
        // With no saved entry, the default "[]" gives an empty list. A stored string that is not a
        // JSON array makes this constructor throw, and nothing here catches it.
        val quotesJson = JSONArray(sharedPreferences.getString("backupList","[]"))
        val arrayAdapter = ContactAdapter(viewMain.context,quotesJson)
        contactListView!!.adapter = arrayAdapter
        return viewMain
    }
}
