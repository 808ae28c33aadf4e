/*
 * Shows an array of strings as a list of rows and reports taps by position. Each row's text is the
 * array entry at its position, and the row count is the array length. A tap on a row's container
 * calls the callback with that row's index.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SettingAdapter(
    var context: Context,
    private val postList: Array<String>,
    var selected: Int,
    var callback: (Int) -> Unit
) : RecyclerView.Adapter<SettingAdapter.ViewHolder>() {

    private var doubleClickLastTime: Long = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rname: TextView
        val check: ImageView
        val singlewreport: LinearLayout

        init {
            rname= itemView.findViewById(R.id.rname)
            singlewreport= itemView.findViewById(R.id.singlewreport)
            check= itemView.findViewById(R.id.check)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SettingAdapter.ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val v = layoutInflater.inflate(R.layout.repotstext, viewGroup, false)
        return SettingAdapter.ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: SettingAdapter.ViewHolder, position: Int) {

        viewHolder.rname.text = postList[position]
        // The listener captures the position at bind time. Rebinding a reused row replaces the
        // listener, so a recycled row reports its new index.
        viewHolder.singlewreport.setOnClickListener {

                callback(position)

        }

    }


    override fun getItemCount(): Int {
        return postList.size
    }
}
