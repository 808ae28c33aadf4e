/*
 * Shows a list of vCard contacts in a vertical RecyclerView. The list and click callback given at
 * construction are handed to ContactUserAdapter when the view is created.
 */
package com.solteren.simphonenumbertransferrestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ezvcard.VCard

/**
 * Both arguments have defaults, so the fragment can be built with none. The list is read only in
 * onCreateView.
 */
class EditorListFragment(
    var list: List<VCard> = listOf(),
    val onclick: ((VCard, Int) -> Unit) = { _, _ -> }
) :
    Fragment() {
    lateinit var viewMain: View
    var contactListView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewMain = inflater.inflate(R.layout.contact_list, container, false)

        viewMain.apply {
            contactListView = findViewById<RecyclerView>(R.id.recyclerview)
            contactListView!!.layoutManager =
                LinearLayoutManager(context)

            contactListView!!.adapter =
                ContactUserAdapter(context, list,onclick)
        }

        return viewMain
    }
}
