package com.solteren.simphonenumbertransferrestore

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONObject

/**
 * Bottom sheet listing the settings entries. Taps on a row come back through selectedEntry with
 * the row's index.
 */
class BottomSheetSetting(var userdetails:JSONObject): BottomSheetDialogFragment() {

    var entryList: RecyclerView?=null
    var selected:Int=-1;

    // labels of the settings entries
    val entries = arrayOf("Privacy Policy", "Terms & Conditions", "Share Us","Rate Us","App Version:1.0")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        val view = inflater.inflate(R.layout.bottomsettinbgs, container, false)

        entryList=view.findViewById<RecyclerView>(R.id.recyclerviewBottomset)

        entryList!!.layoutManager =
            LinearLayoutManager(context)

        // create an Object for Adapter
        val customAdapter = SettingAdapter(view.context,entries,selected){this.selectedEntry(it)}

        // attach the adapter to the list
        entryList!!.adapter = customAdapter


        return view
    }
    fun selectedEntry(selectedI: Int) {

        selected=selectedI



        // Indices follow the order of entries: 2 is "Share Us" and 3 is "Rate Us". Reordering that
        // array changes which branch runs. Other indices are only recorded in selected.
        if (selectedI == 3) {
            startActivity(
                rateIntentForUrl(
                    "https://play.google.com/store/apps/details"
                )
            )
        }
        if (selectedI == 2) {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Do you like memes?, Please download these app now https://play.google.com/store/apps/details?id=" + context?.getPackageName()
            )

            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Do you like memes?, Please download these app now https://play.google.com/store/apps/details?id=" + context?.getPackageName()
            )
            // createChooser makes the system show the app picker each time instead of a remembered
            // default.
            startActivity(Intent.createChooser(sharingIntent, "Share"))


        }


    }
    /**
     * Appends the package as the id query. For example, ".../details" with package "a.b" gives
     * ".../details?id=a.b".
     */
    private fun rateIntentForUrl(url: String): Intent {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                String.format("%s?id=%s", url, context?.getPackageName())
            )
        )
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        intent.addFlags(flags)
        return intent
    }

}
