/*
 * Lets the user pick a .vcf file, browse and edit its contacts, then write them back out or share
 * them. The activity holds the parsed cards in selectedFileList and swaps fragments in
 * root_container. The file picker's listener fills the list and shows EditorListFragment. That
 * fragment's click callback runs onclickItem to open a ContactFragment, whose change callback runs
 * onChangeItem to store the edited card at its index. selectedVcItem tells the back handlers which
 * screen is showing, and createFileLoad serialises the whole list, so it only works after a file
 * has been loaded.
 */
package com.solteren.simphonenumbertransferrestore

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog

import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VcEditorActivity : AppCompatActivity() {
    /**
     * Null while the list or empty screen is shown; onclickItem sets it when a contact opens, and
     * it is cleared when the list is shown again.
     */
    var selectedVcItem: VCard? = null
    var properties = DialogProperties()
    /**
     * Position of the open contact in selectedFileList; it stays -1 until onclickItem runs, and
     * onChangeItem writes to this index.
     */
    var selectedIndex = -1
    /**
     * Directory that createFileLoad writes exported files into.
     */
    var filePathtosave: String = Environment.getExternalStorageDirectory().toString()
    /**
     * Unset until a file is picked; reading it before then throws, and the options menu relies on
     * that.
     */
    lateinit var selectedFileList: MutableList<VCard>

    lateinit var backbutton: ImageView
    lateinit var loadfile: ImageView
    lateinit var relatvmain: LinearLayout
    lateinit var root_container: FrameLayout

    /**
     * Wires the back icon, the file picker and the options menu; nothing is loaded until the user
     * picks a file.
     */
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_vc_editor)

        backbutton = findViewById(R.id.back)
        loadfile = findViewById(R.id.settings)
        relatvmain = findViewById(R.id.relatvmain)

        backbutton.setOnClickListener {
            // With no contact open, leaving the screen needs Yes in the confirmation dialog; No
            // only closes the dialog.
            if (selectedVcItem == null) {
                val dialogClickListener =
                    DialogInterface.OnClickListener { dialog, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) finish()
                    }
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show()
            } else {
                // From an open contact, this rebuilds the list fragment over the same, possibly
                // edited, list and clears selectedVcItem so the next back press asks to leave.
                if (selectedFileList != null) {
                    val loaderFragment = EditorListFragment(selectedFileList) { vCard, index ->
                        this.onclickItem(vCard, index)
                    }

                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.root_container, loaderFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                    selectedVcItem = null
                }
            }
        }

        // The picker allows one .vcf file at a time, browsing from /sdcard.
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.FILE_SELECT
        properties.root = File("/sdcard")
        properties.error_dir = File("mnt")
        properties.offset = File("/mnt")
        properties.extensions = arrayOf("vcf")

        // The dialog is built once here and reused each time Load File is chosen.
        val dialog = FilePickerDialog(this, properties, R.style.Filepicker)
        dialog.setTitle("Select a File to load")
        dialog.setDialogSelectionListener {
            // Parses every card in the chosen file into a new list, replacing any earlier one, and
            // shows it; use closes the stream even if parsing throws.
            if (it.isNotEmpty()) {
                Log.e("ritesh fileselected", it[0])
                selectedFileList =
                    FileInputStream(File(it[0])).use { stream -> Ezvcard.parse(stream).all() }

                val loaderFragment = EditorListFragment(selectedFileList) { vCard, index ->
                    this.onclickItem(vCard, index)
                }

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.root_container, loaderFragment)
                transaction.addToBackStack(null)
                transaction.commit()

            }
        }

        loadfile.setOnClickListener {
            var listItems = arrayOf("Load File")
            // If no file has been loaded, reading the list throws and the catch leaves only Load
            // File, so Export and Share appear only after loading.
            try {
                // Export and share are only offered once a file has been loaded
                if (selectedFileList != null) {
                    listItems = arrayOf("Load File", "Export File", "Share File")
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("Choose Option")

            alertDialogBuilder.setItems(listItems) { dialogInterface: DialogInterface, which: Int ->
                Log.e("ritesh", "Selected Item is : " + listItems[which])
                // Other choices pass their label to createFileLoad, which branches on the exact
                // text Export File.
                if (listItems[which] == "Load File") {
                    dialog.show()
                } else {
                    createFileLoad(listItems[which])
                }
            }

            alertDialogBuilder.setNegativeButton("CANCEL") { dialogInterface: DialogInterface?, i: Int ->
            }

            alertDialogBuilder.show()
        }

    }

    /**
     * Opens one contact for editing and keeps its index so that edits land in the right slot.
     */
    fun onclickItem(vCard: VCard, i: Int) {
        selectedVcItem = vCard
        selectedIndex = i
        val loaderFragment = ContactFragment(vCard) { vCard ->
            this.onChangeItem(vCard)
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.root_container, loaderFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
    fun onChangeItem(vCard: VCard) {
        selectedVcItem=vCard
        // Writing into the shared list means a later export includes the edit; for example,
        // editing the item opened at index 2 replaces selectedFileList[2].
        selectedFileList[selectedIndex]=vCard
    }

    /**
     * Does not call the superclass, so back moves from a contact to a rebuilt list, and from the
     * list to the same confirmation dialog as the back icon.
     */
    override fun onBackPressed() {
        if (selectedVcItem == null) {
            // The list (or the empty screen) leaves the way the back icon does, asking first.
            backbutton.performClick()
        } else {
            if (selectedFileList != null) {
                val loaderFragment = EditorListFragment(selectedFileList) { vCard, index ->
                    this.onclickItem(vCard, index)
                }

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.root_container, loaderFragment)
                transaction.addToBackStack(null)
                transaction.commit()
                selectedVcItem = null
            }
        }
        Log.e("ritesh", "activity on back")
    }

    // Writes all loaded contacts to a timestamped vCard file, then reports its path or shares it
    fun createFileLoad(type: String) {
        // The file is named by the current second, so two exports in the same second share a name;
        // because the stream opens in append mode, the second export is added to the end of the
        // first.
        val timeStamp = SimpleDateFormat(
            "yyyy-MM-dd_HHmmss", Locale.getDefault()
        ).format(Date())
        val fileNameString = "Contacts_${timeStamp}.vcf"
        val filePathString = filePathtosave + File.separator + fileNameString
        val fileOutputStream = FileOutputStream(filePathString, true)
        // Each card is set to vCard 3.0 before writing, which also changes the card held in the
        // list.
        for (i in 0..selectedFileList.size - 1) {
            val vCard = selectedFileList.get(i)
            vCard.version = VCardVersion.V3_0
            vCard.write(fileOutputStream)

        }

        fileOutputStream.close()

        if (type == "Export File") {
            Toast.makeText(this, "The file save on path $filePathString", Toast.LENGTH_SHORT)
                .show()
        } else {
            // Sharing goes through the FileProvider authority so the receiving app gets a content
            // URI rather than a file path; any exception is printed and the share does not start.
            try {
                val fileToSend = File(filePathString)
                if (fileToSend.exists()) {
                    val fileURI = FileProvider.getUriForFile(
                        this,
                        "com.solteren.simphonenumbertransferrestore.provider",
                        fileToSend
                    )
                    val shareIntent: Intent =
                        Intent().apply {
                            action = Intent.ACTION_SEND
                            setType("text/*")
                            putExtra(Intent.EXTRA_STREAM, fileURI)
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    startActivity(shareIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }
}
