/*
 * Lets the user sign in with Google and then lists the files of a Drive folder named "Contact
 * Backup Light" in a RecyclerView. The folder's Drive ID is cached in the "LocalUpdate"
 * SharedPreferences under "folderId", and the value "no" means no ID is known. Control runs from
 * the sign-in button through initializeGoogleClient and onActivityResult into driveinSent.
 * driveinSent builds a Drive client and either lists the cached folder, or finds it through
 * checkIfFolderExists and falls back to createFolder when no such folder exists. Drive calls run
 * on new background threads, which post their view changes back to the UI thread and report
 * IOExceptions through driveFailed.
 */
package com.solteren.simphonenumbertransferrestore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import org.json.JSONArray
import java.io.IOException

class DriveBackup : Fragment() {
    lateinit var viewMain: View
    lateinit var googlrLogin: Button
    lateinit var relatvmain: RelativeLayout
    /**
     * Nullable, but it is assigned in onCreateView before any method here reads it.
     */
    var contactListView: RecyclerView? = null
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewMain = inflater.inflate(R.layout.drive_list, container, false)
        googlrLogin = viewMain.findViewById(R.id.googledrive)
        relatvmain = viewMain.findViewById(R.id.relatvmain)
        contactListView = viewMain.findViewById(R.id.recyclerview)
        contactListView!!.layoutManager = LinearLayoutManager(viewMain.context)
        // The same preferences file is read on every view creation, so a folder ID stored in an
        // earlier session skips the sign-in step.
        sharedPreferences = viewMain.context.getSharedPreferences("LocalUpdate", Context.MODE_PRIVATE)
        googlrLogin.setOnClickListener {
            initializeGoogleClient(viewMain.context)

        }

        // With a cached ID the button is removed and listing starts at once. It still needs a last
        // signed-in account in driveinSent, or nothing loads.
        if (sharedPreferences.getString("folderId", "no") != "no") {

            relatvmain.removeView(googlrLogin)
            driveinSent(viewMain.context)
        }

        return viewMain

    }

    /**
     * Asks for the ID token, the email and the two Drive scopes that driveinSent's credential
     * later requests. It then opens the sign-in screen under request code 101.
     */
    fun initializeGoogleClient(context: Context) {
        // Configure Google Sign-In options
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .requestScopes(
                Scope("https://www.googleapis.com/auth/drive.file"),
                Scope("https://www.googleapis.com/auth/drive.appdata")
            )
            .build()

        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, 101)
    }


    /**
     * Any result, whatever its request code (101 from sign-in, 102 from consent) or result code,
     * re-enters driveinSent. driveinSent reads the account from
     * GoogleSignIn.getLastSignedInAccount, not from data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.e("contact debug", data.toString())
        driveinSent(viewMain.context)

    }

    fun driveinSent(context: Context) {
        // Check if the user is signed in
        val googleAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (googleAccount != null) {
            Log.e("contact debug", "fileMetadata " + googleAccount.email)

            // The scopes that sign-in asked for, so the token needs no further consent.
            val credential = GoogleAccountCredential.usingOAuth2(
                context,
                listOf(
                    com.google.api.services.drive.DriveScopes.DRIVE_FILE,
                    com.google.api.services.drive.DriveScopes.DRIVE_APPDATA
                )
            )

            // The !! throws if the signed-in account carries no Account object.
            credential.selectedAccount = googleAccount.account!! // Use the account associated with the signed-in user
            Log.e("contact debug", "name " + credential.selectedAccount.name)
            val drive = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName(context.getString(R.string.app_name))
                .build()
            Log.e("contact debug", drive.toString())
            // A cached ID goes straight to listing; otherwise the folder is first looked up by
            // name.
            if (sharedPreferences.getString("folderId", "no") != "no") {
                getFilesFromFolder(sharedPreferences.getString("folderId", "no"), drive)

            } else {
                checkIfFolderExists(drive)

            }
        }
    }

    /**
     * The query runs on its own thread because execute() does blocking network I/O.
     */
    fun checkIfFolderExists(service: Drive) {
        val thread = object : Thread() {
            override fun run() {

                // Matches the exact name and the folder MIME type and skips trashed items;
                // setSpaces("drive") leaves the appdata space out of the search.
                val query = "mimeType='application/vnd.google-apps.folder' and name='Contact Backup Light' and trashed=false"

                // Consent that is still needed opens with request code 102; another failure is
                // reported and the sign-in button stays.
                val result = try {
                    service.files().list().setQ(query).setSpaces("drive").setFields("files(id, name)").execute()
                } catch (e: UserRecoverableAuthIOException) {
                    startActivityForResult(e.intent, 102)
                    return
                } catch (e: IOException) {
                    driveFailed(e)
                    return
                }

                // If several folders share the name, the first one returned is the one cached and
                // listed.
                if (result.files.isNotEmpty()) {
                    println("Folder already exists with ID: ${result.files[0].id}")
                    // Caching the ID lets later view creations skip this lookup.
                    val editor = sharedPreferences.edit()
                    editor.putString("folderId", result.files[0].id)
                    editor.commit()
                    editor.apply()
                    // getFilesFromFolder starts its own thread, so this call returns at once,
                    // before any files arrive.
                    getFilesFromFolder(result.files[0].id,service)
                    (viewMain.context as Activity).runOnUiThread(Runnable { // this will run in the main thread
                        relatvmain.removeView(googlrLogin)
                    })
                } else {
                    // createFolder also runs on a new thread of its own.
                    createFolder(service)
                    println("No folder exists with the name 'Contact Backup Light'")
                }
            }
        }
        thread.start()
    }

    /**
     * Creates the folder with no parent, which puts it in Drive's root, and asks only for its id
     * back. On success it follows the same steps as checkIfFolderExists: cache the ID, list the
     * folder, drop the button.
     */
    fun createFolder(service: Drive) {
        val thread = object : Thread() {
            override fun run() {
                val fileMetadata = File()
                fileMetadata.name = "Contact Backup Light"
                fileMetadata.mimeType = "application/vnd.google-apps.folder"
                try {
                    val file = service.files().create(fileMetadata)
                        .setFields("id")
                        .execute()
                    Log.e("contact debug", "file ${file.id}")
                    val editor = sharedPreferences.edit()
                    editor.putString("folderId", file.id)
                    editor.commit()
                    editor.apply()
                    getFilesFromFolder(file.id,service)
                    (viewMain.context as Activity).runOnUiThread(Runnable { // this will run in the main thread
                        relatvmain.removeView(googlrLogin)
                    })
                } catch (e: UserRecoverableAuthIOException) {
                    // Redirect the user to grant your app access
                    startActivityForResult(e.intent, 102)
                } catch (e: IOException) {
                    driveFailed(e)
                }
            }
        }
        thread.start()

    }

    /**
     * Collects the folder's children page by page into result. After each page it gives the whole
     * list so far to a new ContactDriveAdapter, so the view grows as pages arrive. For example,
     * pages of 100 and 30 files set the adapter twice, first with 100 entries and then with 130.
     */
    fun getFilesFromFolder(folderId: String?, service: Drive): JSONArray {
        var result: MutableList<File> = mutableListOf()
        // A null token requests the first page. The loop ends when a response carries no
        // nextPageToken.
        var pageToken: String? = null
        var data=JSONArray()
        val thread = object : Thread() {
            override fun run() {
                do {
                    val files = try {
                        service.files().list()
                            .setQ("'$folderId' in parents")
                            .setFields("nextPageToken, files(id, name ,createdTime)")
                            .setPageToken(pageToken)
                            .execute()
                    } catch (e: IOException) {
                        // On failure, the pages already shown stay in the list.
                        driveFailed(e)
                        return
                    }
                    result.addAll(files.files)
                    pageToken = files.nextPageToken
                    (viewMain.context as Activity).runOnUiThread(Runnable {
                        var contactDriveAdapter=ContactDriveAdapter(viewMain.context,result,service)
                        contactListView!!.adapter=contactDriveAdapter
                    })// this will run in the main thread
                } while (pageToken != null) // If there's a nextPageToken, there are more files to retrieve

            }
        }
        thread.start()

        return data
    }

    /** Shows a Drive failure of a worker thread. */
    private fun driveFailed(e: IOException) {
        // The Toast is posted with runOnUiThread because every caller runs on a worker thread.
        e.printStackTrace()
        (viewMain.context as Activity).runOnUiThread {
            Toast.makeText(viewMain.context, "Error : $e", Toast.LENGTH_SHORT).show()
        }
    }
}
