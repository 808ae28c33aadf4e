package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ezvcard.VCard

/**
 * Shows one row per VCard. onclick receives the tapped card and the position it was bound at.
 */
class ContactUserAdapter(var context: Context, private val contactList: List<VCard>, val onclick: (VCard, Int) -> Unit) :
    RecyclerView.Adapter<ContactUserAdapter.ViewHolder>() {


    /**
     * Finds the row's views once, so binding does not search the layout each time.
     */
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val username=itemView.findViewById<TextView>(R.id.username)
        val userimage=itemView.findViewById<CircleImageView>(R.id.userimage)
        val phonenumber=itemView.findViewById<TextView>(R.id.phonenumber)
        val contactmain=itemView.findViewById<LinearLayout>(R.id.contactmain)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.contact_user_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return contactList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.username.text=contactList[position].formattedName?.value

        // Only the first telephone number is shown. With no numbers, the phone text is cleared,
        // and with no embedded photo the placeholder shows, since a recycled row still holds the
        // last card's.
        holder.phonenumber.text = ""
        holder.userimage.setImageResource(R.drawable.user)
        if (contactList[position].telephoneNumbers.size>0) {
            val telephoneNumbers = contactList[position].telephoneNumbers
            Log.e("alex", "Selected telephoneNumbers" + telephoneNumbers)
            holder.phonenumber.text = contactList[position].telephoneNumbers[0].text

        }

        val photos = contactList[position].photos
        // Each embedded photo is decoded in turn and replaces the previous one, so the last photo is
        // the one shown. A photo given by a link has no data and is skipped.
        for (photo in photos.filter { it.data != null }) {
            holder.userimage.setImageBitmap(
                BitmapFactory.decodeByteArray(
                    photo.data,
                    0,
                    photo.data.size
                )
            )
        }
        holder.contactmain.setOnClickListener {

            // Uses the position captured when this row was bound.
            onclick.invoke(contactList[position], position)
        }

    }


}
