/*
 * Stand-in for the device's contacts provider (authority com.android.contacts; Robolectric has none): it holds the
 * contacts of a .vcf file (stubs/host/contacts.vcf unless -Dcontacts.vcf names another) and answers the two calls
 * the app makes: the phone rows of Phone.CONTENT_URI (one row per number, one lookup key per contact) and each
 * contact's vCard, as stored in the file, at Contacts.CONTENT_VCARD_URI/<lookup key>.
 * The start registers it: Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, "com.android.contacts").
 */
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import ezvcard.Ezvcard
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStandIn : ContentProvider() {
    private class Contact(val lookupKey: String, val name: String, val numbers: List<String>, val vCard: String)

    private lateinit var contacts: List<Contact>

    override fun onCreate(): Boolean {
        val text = File(System.getProperty("contacts.vcf", "stubs/host/contacts.vcf")).readText()
        contacts = Regex("BEGIN:VCARD.*?END:VCARD\\r?\\n?", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .mapIndexed { index, match ->
                val card = Ezvcard.parse(match.value).first()
                Contact("lookup-${index + 1}", card.formattedName?.value ?: "", card.telephoneNumbers.map { it.text }, match.value)
            }.toList()
        return true
    }

    /**
     * Unlike the device's contacts provider, this ignores selection, selectionArgs and sortOrder,
     * returning every phone row in file order; any other URI throws.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri != Phone.CONTENT_URI) throw IllegalArgumentException("Unsupported URI: $uri")
        val columns = arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.LOOKUP_KEY)
        val cursor = MatrixCursor(projection?.let { arrayOf(*it) } ?: columns)
        var rowId = 0L
        contacts.forEachIndexed { contactIndex, contact ->
            contact.numbers.forEach { number ->
                val row = mapOf<String, Any>(Phone._ID to ++rowId, Phone.CONTACT_ID to contactIndex + 1L,
                    Phone.DISPLAY_NAME to contact.name, Phone.NUMBER to number, Phone.LOOKUP_KEY to contact.lookupKey)
                cursor.addRow(cursor.columnNames.map { row[it] })
            }
        }
        return cursor
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val prefix = Contacts.CONTENT_VCARD_URI.toString() + "/"
        val contact = contacts.find { uri.toString() == prefix + Uri.encode(it.lookupKey) }
            ?: throw FileNotFoundException("No contact for $uri")
        val file = File.createTempFile(contact.lookupKey, ".vcf", context!!.cacheDir).apply { writeText(contact.vCard); deleteOnExit() }
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * The device's provider gives MIME types for its URIs; this gives null for all.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Writes throw here, where the device's provider stores them.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read-only")
}
