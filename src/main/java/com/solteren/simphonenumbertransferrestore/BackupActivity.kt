/*
 * Backs up the device's phone contacts into a vCard file in a folder the user picks, shares the
 * latest backup, and uploads it to Google Drive. On creation the activity counts phone rows into
 * contactArray, restores the last-backup label from SharedPreferences, and wires a folder picker
 * whose selection runs getVcardString on a worker thread. getVcardString gathers one vCard per
 * contact through get, writes the joined text to disk and records the file's date, path and name
 * in SharedPreferences, which sharing and uploading read back later. The Drive button starts
 * Google sign-in, and onActivityResult then calls driveinSent. That method either uploads into a
 * stored folder id or first finds or creates the backup folder, and each Drive path ends in
 * uploadFile or uploadFailed.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.github.angads25.filepicker.controller.DialogSelectionListener
import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackupActivity : AppCompatActivity() {

    lateinit var backbutton: ImageView
    lateinit var totalcount: TextView
    lateinit var backup: Button
    lateinit var share: Button
    lateinit var googleDrive: Button
    lateinit var adView: FrameLayout
    /**
     * One name and number object per phone row, filled by readContactsOnDevice; its length is the
     * shown count and the divisor for backup progress.
     */
    var contactArray = JSONArray()
    var cursor: Cursor? = null
    /**
     * vCard and vKeyToss are parallel lists rebuilt on each backup: the lookup key at index i of
     * vKeyToss owns the vCard text at index i of vCard.
     */
    var vCard: ArrayList<String>? = null
    var vKeyToss: ArrayList<String>? = null
    /**
     * Replaced with a timestamped name at the start of every backup run.
     */
    var vfile = "tem1.vcf"
    /**
     * Target folder; the folder picker's selection overwrites it before each backup.
     */
    var filePathtosave = Environment.getExternalStorageDirectory().toString()
    var properties = DialogProperties()
    /**
     * Prog shows the backup percentage; progress_loader is shown while Drive work runs.
     */
    var Prog: ProgressBar? = null
    var progress_loader: ProgressBar? = null
    lateinit var txtper: TextView
    lateinit var lastupdate: TextView
    lateinit var driveupload: LinearLayout
    /**
     * Store named "LocalUpdate" holding lastUpdate, lastFilePath, lastFileName, backupList and
     * folderId, where "no" marks a missing value.
     */
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_backup)
        // Loaded before readContactsOnDevice and the last-backup check below, both of which depend
        // on it.
        sharedPreferences = getSharedPreferences("LocalUpdate", MODE_PRIVATE)
        backbutton = findViewById(R.id.back)
        totalcount = findViewById(R.id.totalcount)
        backup = findViewById(R.id.backup)
        share = findViewById(R.id.share)
        googleDrive = findViewById(R.id.googleDrive)
        driveupload = findViewById(R.id.driveupload)
        Prog = findViewById(R.id.Prog)
        progress_loader = findViewById(R.id.progress_loader)
        txtper = findViewById(R.id.txtper)
        lastupdate = findViewById(R.id.updatelast)
        adView = findViewById(R.id.adView)




        // Fills contactArray on the main thread, so the percentage math in get has its divisor
        // before any backup starts.
        readContactsOnDevice()
        // "no" means no backup has been recorded, so the Drive upload row stays hidden because
        // there is no file to send.
        if (sharedPreferences.getString("lastUpdate", "no") != "no") {
            lastupdate.setText("Last backup on ${sharedPreferences.getString("lastUpdate", "no")}")
            driveupload.visibility = View.VISIBLE
        } else {
            driveupload.visibility = View.GONE
        }

        // The picker lets the user choose exactly one directory, starting at /sdcard.
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.root = File("/sdcard")
        properties.error_dir = File("mnt")
        properties.offset = File("/mnt")
        properties.extensions = null


        // Built once here and shown again on every Backup click.
        var dialog = FilePickerDialog(this@BackupActivity, properties, R.style.Filepicker)
        dialog.setTitle("Select a Folder Path");
        // The banner is requested only when the stored state's active_ad equals 1.
        if (ThisApp.store.state.active_ad == 1) {
            showBannerAdd()
        }

        dialog.setDialogSelectionListener(object : DialogSelectionListener {
            override fun onSelectedFilePaths(files: Array<out String>?) {
                // Only the first selected path is used, and an empty selection does nothing; the
                // log prints the previous folder, since it runs before the reassignment.
                if (files!!.isNotEmpty()) {
                    Log.e("lightInfo path =======", filePathtosave)
                    filePathtosave = files[0]
                    dialog.dismiss()
                    // The contacts query and file write run off the UI thread; every view change
                    // inside getVcardString goes through runOnUiThread.
                    object : Thread() {
                        override fun run() {
                            getVcardString()
                        }
                    }.start()
                }
            }
        })

        backbutton.setOnClickListener {
            finish()
        }

        backup.setOnClickListener {
            dialog.show()
        }
        share.setOnClickListener {
            // The path comes from lastFilePath; if that file was deleted since, the click does
            // nothing and shows no message.
            if (sharedPreferences.getString("lastUpdate", "no") != "no") {
                try {
                    val file = File(sharedPreferences.getString("lastFilePath", "no"))
                    if (file.exists()) {
                        // Use FileProvider to get a secure URI
                        val uri: Uri = FileProvider.getUriForFile(
                            this@BackupActivity, "com.solteren.simphonenumbertransferrestore.provider", file
                        )


                        // Create an Intent to share the file
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/*" // Set the MIME type to text

                        // Set the file URI as an attachment
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths; here that failure is only printed.
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(this@BackupActivity, "There is no file to share", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        googleDrive.setOnClickListener {
            // Only starts sign-in; the upload itself begins when the sign-in screen returns
            // through onActivityResult.
            initializeGoogleClient(this@BackupActivity)
        }

    }

    fun initializeGoogleClient(context: Context) {
        // Request code 101 is passed, but onActivityResult does not check it.
        val startId = 101
        // The scopes asked for here match the ones driveinSent hands to the Drive credential.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(
                Scope(DriveScopes.DRIVE_FILE),
                Scope(DriveScopes.DRIVE_APPDATA)
            )
            .build()
        val googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, startId)
    }

    fun driveinSent(context: Context) {
        progress_loader?.visibility = View.VISIBLE
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // The upload continues only with a signed-in account, and that account is the one the
        // Drive credential acts as. Without one (sign-in cancelled) the loader goes again.
        if (account != null) {
            // The scopes that sign-in asked for, so the token needs no further consent.
            val credential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(
                    DriveScopes.DRIVE_FILE,  // Allows access to files created or opened by the app
                    DriveScopes.DRIVE_APPDATA
                )
            )
            // The Android Account behind the signed-in Google account, which the credential uses
            // to fetch tokens.
            credential.selectedAccount = account.account!!

            // Initialize Drive service
            val driveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName(context.getString(R.string.app_name))
                .build()
            // A stored folder id skips the folder search; the upload runs on its own thread
            // because Drive calls block on the network.
            if (sharedPreferences.getString("folderId", "no") != "no") {
                Log.e("contact jordan", "New folder created with ID: " + sharedPreferences.getString("folderId", "no"))
                val fileName = sharedPreferences.getString("lastFileName", "no")
                val filePath = sharedPreferences.getString("lastFilePath", "no")
                val folderid = sharedPreferences.getString("folderId", "no")
                object : Thread() {
                    override fun run() {
                        try {
                            Log.e("contact jordan", "file upload " + uploadFile(folderid, fileName, filePath, driveService))
                        } catch (e: UserRecoverableAuthIOException) {
                            // Extra consent is needed: the consent screen opens with code 102, and
                            // its result comes back through onActivityResult, which calls
                            // driveinSent again to retry.
                            startActivityForResult(e.getIntent(), 102)
                        } catch (e: IOException) {
                            uploadFailed(e)
                        }
                    }
                }.start()
            } else {
                // With no stored id, the folder is searched for or created, and its id is saved so
                // later uploads take the branch above.
                checkIfFolderExists(driveService)
            }
        } else {
            progress_loader?.visibility = View.GONE
        }

    }

    /**
     * Every result, whatever its request or result code, leads to driveinSent; if no account is
     * signed in there, it only hides the loader.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        driveinSent(this)
    }

    /**
     * Each phone row becomes one entry, so a contact with two numbers counts twice: three
     * contacts, one of them with two numbers, show "4 Contacts".
     */
    private fun readContactsOnDevice() {
        val cr = contentResolver
        val cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)
        while (cur != null && cur.moveToNext()) {
            val columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

            // Rows are used only when the display name column exists in the result.
            if (columnIndex >= 0) {
                val name = cur.getString(columnIndex)
                val phone = cur.getString(
                    cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                )
                val phoneObject = JSONObject()
                try {
                    phoneObject.put("name", name)
                    phoneObject.put("phoneNumber", phone)
                    contactArray.put(phoneObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        cur?.close()
        totalcount.setText("${contactArray.length()} Contacts")
    }

    private fun getVcardString() {
        vCard = ArrayList()
        vKeyToss = ArrayList()
        // The timestamp runs to the second, so backups made in different seconds get different
        // file names.
        val currentDate = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(Date())
        vfile = "Contacts_${currentDate}.vcf"

        // Query to get all contacts
        cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        Log.e("lightInfo1 count=======", cursor!!.count.toString())

        if (cursor != null) {
            if ((cursor?.count)!! > 0) {
                cursor!!.moveToFirst()
                // get runs once per phone row; rows of the same contact share a lookup key, which
                // get merges into one vCard.
                for (i in 0 until cursor!!.getCount()) {
                    get(cursor!!)
                    cursor!!.moveToNext()
                }

                // The vCards are joined in the order they were first met, with nothing placed
                // between them.
                val vcardStringBuilder = StringBuilder()
                for (vcard in vCard!!) {
                    vcardStringBuilder.append(vcard)
                }

                val theString = vcardStringBuilder.toString()

                val file = filePathtosave + File.separator + vfile
                // The second argument opens the file in append mode, so if a file of that name
                // already exists, the text is added to its end.
                val output = FileOutputStream(file, true)
                output.write(theString.toByteArray())
                output.close()

                runOnUiThread {
                    // Set to 100 after the write because the per-row percentage in get counts
                    // contacts against phone rows and can stop short of 100.
                    Prog!!.progress = 100
                    txtper.setText("100%")
                }

                // One editor gathers the last-backup fields and the history list, written together
                // at the end.
                val editor = sharedPreferences.edit()
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                val currentDateTime = Date()
                val dateTimeString: String = dateFormat.format(currentDateTime)
                editor.putString("lastUpdate", dateTimeString)
                editor.putString("lastFilePath", file.toString())
                editor.putString("lastFileName", vfile)
                runOnUiThread {
                    lastupdate.setText("Last backup on ${dateTimeString}")
                    driveupload.visibility = View.VISIBLE
                    Toast.makeText(
                        this@BackupActivity,
                        "Backup file save on path ${file.toString()}",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // The backup history is a JSON array in preferences, starting from "[]"; each run
                // appends an object with file name, path and date.
                var oldList = JSONArray(sharedPreferences.getString("backupList", "[]"))

                var currentList = JSONObject()
                currentList.put("fileName", vfile)
                currentList.put("filePath", file.toString())
                currentList.put("lastDate", dateTimeString)
                oldList.put(currentList)

                editor.putString("backupList", oldList.toString())

                editor.commit()
                editor.apply()

            } else {
                Log.d("contact jordan", "No Contacts in Your Phone")
            }
            cursor!!.close()
        } else {
            Log.d("contact jordan", "No Contacts in Your Phone")
        }
    }

    /**
     * Reads the whole vCard of the contact owning the cursor's current row, through the provider's
     * vCard URI keyed by its lookup key.
     */
    fun get(cur: Cursor) {
        // Retrieve the contact's lookup key
        val lookupKey = cur.getString(
            cur.getColumnIndex(
                ContactsContract.Contacts.LOOKUP_KEY
            )
        )

        // Construct the VCard URI for the contact
        val vcardUri =
            Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_VCARD_URI,
                lookupKey
            )
        // Any failure for this row is logged and the row is skipped; the loop in getVcardString
        // moves on.
        try {
            // Read the contact data into a byte array
            val fd = contentResolver.openAssetFileDescriptor(vcardUri, "r")
            val fis = fd!!.createInputStream()
            val buf: ByteArray = readBytes(fis)
            // Closing the stream also closes the descriptor it was opened from.
            fis.close()

            // Convert the byte array to a String (the VCard)
            val vcardString = String(buf)

            // Check if the lookup key is already in the list
            if (!vKeyToss!!.contains(lookupKey)) {
                vCard!!.add(vcardString)
                vKeyToss!!.add(lookupKey)
            } else {
                // If it's a duplicate, mark the first cell number of the stored VCard as a work number
                val index = vKeyToss!!.indexOf(lookupKey)
                val modifiedVcard = vCard!![index].replaceFirst("TEL;TYPE=CELL:", "TEL;TYPE=WORK:")
                vCard!![index] = modifiedVcard
            }
            // Integer percentage of stored vCards over phone rows: with 3 vCards stored and 8
            // rows, 300 / 8 gives 37%.
            runOnUiThread {
                var sizeOfBlocks = vCard!!.size
                var percentage = (sizeOfBlocks * 100) / contactArray.length();
                Prog!!.setProgress(percentage)
                txtper.setText("${percentage}%")
            }
        } catch (e: Exception) {
            // Log the exception and stack trace for debugging
            Log.d("contact lightInfo1", e.toString())
            e.printStackTrace()
        }
    }

    // Helper function to read a byte array from an input stream
    @Throws(IOException::class)
    fun readBytes(inputStream: InputStream): ByteArray {
        // Copies the stream in 1024-byte chunks until read returns -1, keeping only the len bytes
        // actually read from each chunk; the caller closes the stream.
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Names the Drive file, puts it under the single given folder and sends the local file's bytes
     * as text/vcard. It returns the new file's id, and IOExceptions go to the calling thread's
     * catch blocks.
     */
    fun uploadFile(folderId: String?, fileName: String?, filePath: String?, driveService: Drive): String {
        val fileMetadata = com.google.api.services.drive.model.File();
        fileMetadata.setName(fileName)
        fileMetadata.setParents(Collections.singletonList(folderId));


        // Set the file name
        fileMetadata.name = fileName;

        val filePath = File(filePath)

        // Specify the media content
        val mediaContent: FileContent = FileContent("text/vcard", filePath)

        // Upload the file
        val uploadedFile = driveService.files().create(fileMetadata, mediaContent)
            .setFields("id")
            .execute();
        // Called from worker threads, so the loader and toast changes are posted to the UI thread.
        runOnUiThread {
            progress_loader?.visibility = View.GONE
            Toast.makeText(this@BackupActivity, "Upload backup file on google drive successfully", Toast.LENGTH_SHORT).show()
        }
        return uploadedFile.getId();
    }

    fun checkIfFolderExists(service: Drive) {
        // Query to check if the folder exists
        object : Thread() {
            override fun run() {
                try {
                    // Finds non-trashed folders with exactly this name in the user's Drive; if
                    // there are several, the first returned is used.
                    val query = "mimeType='application/vnd.google-apps.folder' and name='Contact Backup Light' and trashed=false"
                    val fileList = service.files().list().setQ(query).setSpaces("drive").setFields("files(id, name)").execute()
                    if (fileList.getFiles().size > 0) {
                        println("Folder already exists with ID: " + fileList.getFiles().get(0).getId())
                        try {
                            // Saving the id lets the next driveinSent upload straight into this
                            // folder.
                            val editor = sharedPreferences.edit();
                            editor.putString("folderId", fileList.getFiles().get(0).getId())
                            editor.commit();
                            editor.apply();
                            val fileName = sharedPreferences.getString("lastFileName", "no")
                            val filePath = sharedPreferences.getString("lastFilePath", "no")
                            uploadFile(fileList.getFiles().get(0).getId(), fileName, filePath, service)
                        } catch (e: UserRecoverableAuthIOException) {
                            startActivityForResult(e.getIntent(), 102);
                        }
                    } else {
                        // No matching folder: createFolder makes one on its own thread and uploads
                        // into it.
                        createFolder(service)
                        println("No folder exists with the name 'Contact Backup Light'")
                    }

                } catch (e: Exception) {
                    uploadFailed(e)
                }
            }
        }.start()
    }

    /**
     * Creates the backup folder with no parent set, stores its id and uploads the last backup file
     * into it, all on a worker thread.
     */
    fun createFolder(service: Drive) {
        object : Thread() {
            override fun run() {
                val folderMetadata = com.google.api.services.drive.model.File();
                folderMetadata.setName("Contact Backup Light");
                folderMetadata.setMimeType("application/vnd.google-apps.folder");
                try {
                    val folder = service.files().create(folderMetadata).setFields("id").execute();
                    val editor = sharedPreferences.edit();
                    editor.putString("folderId", folder.getId())
                    editor.commit();
                    editor.apply();
                    val fileName = sharedPreferences.getString("lastFileName", "no")
                    val filePath = sharedPreferences.getString("lastFilePath", "no")
                    uploadFile(folder.getId(), fileName, filePath, service)
                } catch (e: UserRecoverableAuthIOException) {
                    // Same consent flow as in driveinSent: the result returns through
                    // onActivityResult, which calls driveinSent again, and by then a folder id may
                    // already be stored.
                    startActivityForResult(e.getIntent(), 102);

                } catch (e: IOException) {
                    uploadFailed(e)
                }
            }
        }.start()
    }

    /** Ends a Drive upload that failed on a worker thread: the loader goes and the error shows. */
    fun uploadFailed(e: Exception) {
        e.printStackTrace()
        runOnUiThread {
            progress_loader?.visibility = View.GONE
            Toast.makeText(this@BackupActivity, "Error : $e", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a banner with the unit id from the stored "banner" string and adds it to the adView
     * container.
     */
    fun showBannerAdd() {
        var bannerAdd: AdView = AdView(this@BackupActivity)
        bannerAdd.adUnitId = ThisApp.store.state.adsbanner.getString("banner")
        bannerAdd.adSize = AdSize.BANNER
        // The banner stays hidden until an ad loads; a failed load is only logged, so nothing is
        // made visible.
        bannerAdd.visibility = View.GONE
        bannerAdd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("onAdFailedToLoad bannerstringarray", adError.toString())
            }

            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
                bannerAdd.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
            }
        }
        var adRequest = AdRequest.Builder().build()
        bannerAdd.loadAd(adRequest)
        adView.addView(bannerAdd)
    }
}
