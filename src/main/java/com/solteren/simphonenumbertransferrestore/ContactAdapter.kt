/*
 * Lists locally saved contact backup files, held as JSON objects, and lets the user restore or
 * share each one. onBindViewHolder fills a row from an object's lastDate and fileName and attaches
 * a click listener that opens an option dialog. The chosen option reads the object's filePath,
 * turns the file into a content URI through the app's FileProvider authority and hands it to
 * another app by intent: Restore opens it with ACTION_VIEW as a vCard, and Share sends it with
 * ACTION_SEND. A missing file leads to no action, and exceptions inside either action are printed,
 * not thrown.
 */
package com.solteren.simphonenumbertransferrestore

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONArray

class ContactAdapter(var context:Context, private val postList: JSONArray) :
    RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {

        val name_file: TextView =itemView.findViewById(R.id.name_file)
        val datelast: TextView =itemView.findViewById(R.id.datelast)
        val contactmain: LinearLayout =itemView.findViewById(R.id.contactmain)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * get throws JSONException when lastDate or fileName is missing, and here it is not caught,
     * unlike in the dialog actions.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //set the views
          holder.datelast.text=postList.getJSONObject(position).get("lastDate")
            .toString()
          holder.name_file.text=postList.getJSONObject(position).get("fileName")
            .toString()



        // The dialog handler compares the picked label against these exact strings, so renaming an
        // entry here needs the same change in the checks below.
        val options = arrayOf("Restore","Share")
        // The listener keeps the position from this bind, so each tap acts on the object at that
        // index of postList.
        holder.contactmain.setOnClickListener {

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Choose Option")
            builder.setItems(options) { dialog, which ->
                Log.e("Marlow", "Selected Item is : " + options[which])
                if(options[which]=="Share")
                {
                    try {
                        var filetoShare=File(
                            postList.getJSONObject(position).get("filePath")
                                .toString())

                        if (filetoShare.exists()) {

                            // getUriForFile throws when the file lies outside the paths the
                            // provider is set up for, and the catch below takes that case.
                            val uri1 = FileProvider.getUriForFile(
                                context,
                                "com.solteren.simphonenumbertransferrestore.provider",
                                filetoShare
                            )

                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "text/*"
                            intent.putExtra(Intent.EXTRA_STREAM, uri1)
                            // Starting an activity from a Context that is not an Activity needs
                            // NEW_TASK, so the call works whichever context the adapter was given.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)

                        }
                    }catch (e:Exception)
                    {
                        e.printStackTrace()
                    }

                }

                if(options[which]=="Restore")
                {

                    try {

                        var filetoShare= File(postList.getJSONObject(position).get("filePath")
                            .toString())

                        if (filetoShare.exists())
                        {

                            var uriforFile: Uri = FileProvider.getUriForFile(
                                context,
                                "com.solteren.simphonenumbertransferrestore.provider",
                                filetoShare
                            )

                            var intent = Intent(Intent.ACTION_VIEW)
                            // With the vCard MIME type, the system offers apps that handle vCard
                            // files.
                            intent.setDataAndType(uriforFile, "text/x-vcard")
                            // The importing app may read the file only through this grant.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            context.startActivity(intent)

                        }
                    }catch (e:Exception)
                    {
                        e.printStackTrace()
                    }
                }
            }
            // The cancel listener is empty because the dialog dismisses itself when a button is
            // pressed.
            builder.setNegativeButton("CANCEL")
            {
                    dialog, which ->

            }
            builder.show()
        }
    }

    override fun getItemCount(): Int {
        return postList.length()
    }
}
