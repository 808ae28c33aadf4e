/*
 * Lists contact backup files stored in Google Drive and lets the user restore or share each one
 * after downloading it. Rows show each Drive file's name and createdTime. A tap opens an option
 * dialog, and either choice starts a background thread. That thread downloads the file by its
 * Drive id through the service client into a new timestamped .vcf file under filePathtosave. It
 * then wraps the file in a FileProvider content URI and starts a share intent or a vCard view
 * intent. Download and provider errors are printed and shown as a toast on the main thread, and
 * the two branches differ only in the intent they build.
 */
package com.solteren.simphonenumbertransferrestore

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The order of postList sets the row order, and service is the Drive client that every download in
 * this adapter goes through.
 */
class ContactDriveAdapter(var context:Context, private val postList: List<File>, val service: Drive) : RecyclerView.Adapter<ContactDriveAdapter.ViewHolder>() {
    /**
     * Root of external storage, and each download is written directly into it.
     */
    var filePathtosave: String = Environment.getExternalStorageDirectory().toString()
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {

        val name_file: TextView =itemView.findViewById(R.id.name_file)
        val datelast: TextView =itemView.findViewById(R.id.datelast)
        val contactmain: LinearLayout =itemView.findViewById(R.id.contactmain)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactDriveAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_item, parent, false)
        return  ContactDriveAdapter.ViewHolder(view)
    }

    /**
     * Both labels come from the Drive file model, with createdTime shown as the text of its
     * DateTime value.
     */
    override fun onBindViewHolder(holder: ContactDriveAdapter.ViewHolder, position: Int) {
        //set the views
        holder.datelast.text=postList.get(position).createdTime.toString()
        holder.name_file.text=postList.get(position).name.toString()



        val options = arrayOf("Restore","Share")
        // Each tap keeps this bind's position, so the download always targets the id of postList
        // at that index.
        holder.contactmain.setOnClickListener {

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Choose Option")
            builder.setItems(options) { dialog, which ->
                Log.e("Marlow", "Selected Item is : " + options[which])
                if(options[which]=="Share")
                {

                    // download the Drive file to local storage, then share it
                    Thread{

                        // The download runs on this worker thread because Drive calls do network
                        // I/O, which Android does not allow on the main thread.
                        try {
                            // The name comes from the current time, so a download at 14:05:09
                            // gives a file name ending in _140509.vcf.
                            val timeStamp: String = SimpleDateFormat(
                                "yyyy-MM-dd_HHmmss",
                                Locale.getDefault()).format(Date())
                            val vcffilename = "Contacts_Drive_$timeStamp.vcf"
                            val storage_path =
                                filePathtosave + java.io.File.separator + vcffilename

                            // Streams the file content, looked up by its Drive id, into the local
                            // file. Any network or Drive error jumps to the catch, and no share
                            // starts. The file is closed either way, and before another app
                            // reads it.
                            FileOutputStream(storage_path, true).use { outputStream ->
                                service.files().get(postList.get(position).id)
                                    .executeMediaAndDownloadTo(outputStream)
                            }

                            Log.e("marlow storage_path", storage_path)




                            // The file exists once the download has written to it, and the check
                            // skips the share when the file could not be made.
                            var filetoShare=java.io.File(storage_path)

                            if (filetoShare.exists()) {

                                val uri1 = FileProvider.getUriForFile(
                                    context,
                                    "com.solteren.simphonenumbertransferrestore.provider",
                                    filetoShare
                                )

                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/*"
                                intent.putExtra(Intent.EXTRA_STREAM, uri1)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)

                            }
                        }catch (e:Exception)
                        {
                            e.printStackTrace()
                            // Toast needs a thread with a Looper, so the message is posted to the
                            // main thread and not shown from this worker thread.
                            Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Error : $e", Toast.LENGTH_SHORT).show() }
                        }
                    }.start()


                }

                if(options[which]=="Restore")
                {

                    // download the Drive file to local storage, then open it for import
                    Thread{

                        try {
                            val timeStamp: String = SimpleDateFormat(
                                "yyyy-MM-dd_HHmmss",
                                Locale.getDefault()).format(Date())
                            val vcffilename = "Contacts_Drive_$timeStamp.vcf"
                            val storage_path =
                                filePathtosave + java.io.File.separator + vcffilename

                            // Same download as in the Share branch, so the stream is closed before
                            // the importing app is started.
                            FileOutputStream(storage_path, true).use { outputStream ->
                                service.files().get(postList.get(position).id)
                                    .executeMediaAndDownloadTo(outputStream)
                            }

                            Log.e("marlow storage_path", storage_path)




                            var filetoShare= java.io.File(storage_path)

                            // With no file there, the thread ends quietly and no import is
                            // offered.
                            if (filetoShare.exists())
                            {

                                var uriforFile: Uri = FileProvider.getUriForFile(
                                    context,
                                    "com.solteren.simphonenumbertransferrestore.provider",
                                    filetoShare
                                )

                                var intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(uriforFile, "text/x-vcard")
                                // The importing app may read the file only through this grant.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                context.startActivity(intent)

                            }
                        }catch (e:Exception)
                        {
                            e.printStackTrace()
                            Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Error : $e", Toast.LENGTH_SHORT).show() }
                        }
                    }.start()


                }
            }
            builder.setNegativeButton("CANCEL")
            {
                    dialog, which ->

            }
            // The option handlers run on the main thread, and only the work inside each Thread
            // leaves it.
            builder.show()
        }
    }

    override fun getItemCount(): Int {
        return postList.size
    }
}
