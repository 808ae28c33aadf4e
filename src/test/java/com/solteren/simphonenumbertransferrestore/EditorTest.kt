/*
 * Drives VcEditorActivity. Its menu loads a vCard file through the folder picker into
 * EditorListFragment, and a row tap opens ContactFragment on that card. Each field's TextWatcher
 * writes edits straight into the card object held in editor.selectedFileList, and Export and Share
 * write the list back out as a vCard file. Later tests put watchers on added EditTexts by hand to
 * check how a view id maps to a list index and how address watchers pad the list. PEOPLE and MORE
 * in the companion are the files loaded.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ezvcard.Ezvcard
import ezvcard.property.Birthday
import ezvcard.property.Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * Opened from MainActivity's vceditor button in setUp; aRecreatedEditorComesBackWithItsScreens
     * replaces it with an editor from its own controller.
     */
    private lateinit var editor: VcEditorActivity

    @Before
    fun setUp() {
        AppHost.bringUp()
        shadowOf(AppHost.app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        editor = AppHost.open(R.id.vceditor, VcEditorActivity::class.java)
    }

    /** The editor's menu icon, then one of its options. */
    private fun menu(option: String) {
        editor.findViewById<ImageView>(R.id.settings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Options are found by their shown text; a missing label gives index -1, and clickOnItem
        // then fails.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it.toString() == option })
        // One looper pass lets the work posted by the click run.
        AppHost.waitFor("the menu to act") { true }
    }

    private fun load(cards: String = PEOPLE): RecyclerView {
        // Written to the top of shared storage and chosen through the picker, as a user would
        // choose it.
        val file = File(AppHost.storage, "people.vcf").apply { writeText(cards) }
        menu("Load File")
        AppHost.pick(file)
        // Once the file is parsed, the list fragment takes root_container.
        AppHost.waitFor("the list") { editor.supportFragmentManager.findFragmentById(R.id.root_container) is EditorListFragment }
        return list()
    }

    private fun list(): RecyclerView {
        val list = editor.supportFragmentManager.findFragmentById(R.id.root_container)!!.requireView() as RecyclerView
        // Laid out 1600 high so every loaded row exists as a child.
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        return list
    }

    private fun openCard(list: RecyclerView, index: Int): ContactFragment {
        // The tap goes to the row's contactmain layout, which carries the click listener.
        list.getChildAt(index).findViewById<LinearLayout>(R.id.contactmain).performClick()
        AppHost.waitFor("the contact") { editor.supportFragmentManager.findFragmentById(R.id.root_container) is ContactFragment }
        return editor.supportFragmentManager.findFragmentById(R.id.root_container) as ContactFragment
    }

    private fun text(fragment: ContactFragment, id: Int) = fragment.requireView().findViewById<EditText>(id).text.toString()

    @Test
    fun loadListsEveryCard() {
        val list = load()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Rows follow file order; username shows the formatted name and phonenumber the first
        // number.
        assertEquals(listOf("Dana Dale", "Eli Eng", "Fay Fox"), rows.map { it.findViewById<TextView>(R.id.username).text.toString() })
        assertEquals(listOf("+1 555 0400", "+1 555 0500", "+1 555 0600"), rows.map { it.findViewById<TextView>(R.id.phonenumber).text.toString() })
        // The first card's embedded photo is decoded to a bitmap for the row.
        assertTrue(rows[0].findViewById<CircleImageView>(R.id.userimage).drawable is BitmapDrawable)

        // A row recycled from Dana's card for Eli's, which has no photo.
        val adapter = list.adapter as ContactUserAdapter
        // A holder created by hand and bound to position 0 and then 1 acts as a reused row;
        // binding a card with no photo must drop the earlier bitmap.
        val row = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertFalse(row.userimage.drawable is BitmapDrawable)
    }

    @Test
    fun contactShowsTheCardAndEditsGoIntoTheLoadedList() {
        val contact = openCard(load(), 0)
        val view = contact.requireView()
        assertEquals("Dana", text(contact, R.id.private_name))
        assertEquals("Dale", text(contact, R.id.last_name))
        // mobile takes the cell number and landline the home number.
        assertEquals("+1 555 0400", text(contact, R.id.mobile))
        assertEquals("+1 555 0401", text(contact, R.id.landline))
        assertEquals("dana@example.com", text(contact, R.id.email))
        val emails = view.findViewById<LinearLayout>(R.id.email_layout)
        // The first email fills the fixed email field; each further one gets an EditText appended
        // to email_layout, so the work address is its last child.
        assertEquals("dana@work.example", (emails.getChildAt(emails.childCount - 1) as EditText).text.toString())
        assertEquals("Engineer", text(contact, R.id.job_name))
        // ORG's first value shows as the job and its second as the company.
        assertEquals("Acme", text(contact, R.id.job_company))
        assertEquals(listOf("1 Main St", "Springfield", "IL", "62701", "USA"),
            listOf(R.id.street, R.id.city, R.id.state, R.id.zip, R.id.country).map { text(contact, it) })
        // Collects the text of each EditText in a layout, for fields shown as one view per value.
        fun shown(layout: Int) = view.findViewById<LinearLayout>(layout).let { l -> (0 until l.childCount).map { (l.getChildAt(it) as EditText).text.toString() } }
        assertEquals(listOf("Eve"), shown(R.id.relation_layout))
        assertEquals(listOf("Met at the conference"), shown(R.id.notes_layout))
        assertEquals(listOf("https://dana.example.com"), shown(R.id.web_layout))

        view.findViewById<EditText>(R.id.private_name).setText("Dina")
        val card = editor.selectedFileList[0]
        // The fragment edits the very card held in the editor's list, so no save step is needed.
        assertSame(contact.vcItem, card)
        assertEquals(contact.setNameVcard(), card.formattedName.value)
        // Changing the given name rebuilds the formatted name through setNameVcard, and the
        // expected value keeps the spaces that method puts around and between the parts.
        assertEquals(" Dina  Dale ", card.formattedName.value)

        (emails.getChildAt(emails.childCount - 1) as EditText).setText("dana@job.example")
        view.findViewById<ImageButton>(R.id.add_email).performClick()
        (emails.getChildAt(emails.childCount - 1) as EditText).setText("dina@new.example")
        // The appended field at view id 0 edits emails[1], and the field add_email adds writes to
        // index 2, which is appended because no such slot exists yet.
        assertEquals(listOf("dana@example.com", "dana@job.example", "dina@new.example"), card.emails.map { it.value })
        val addresses = view.findViewById<LinearLayout>(R.id.address_layout)
        view.findViewById<ImageButton>(R.id.add_address).performClick()
        // The added address view's street field is reached by id 0, and its text goes to
        // addresses[1], after the loaded address.
        addresses.getChildAt(addresses.childCount - 1).findViewById<EditText>(0).setText("2 Side St")
        assertEquals("2 Side St", card.addresses[1].streetAddress)
        // The added note field edits notes[1], after the loaded note.
        view.findViewById<ImageButton>(R.id.add_note).performClick()
        (view.findViewById<LinearLayout>(R.id.notes_layout).getChildAt(1) as EditText).setText("Likes tea")
        assertEquals("Likes tea", card.notes[1].value)
        // add_messenger adds a field whose text is stored as the X-WHATSAPP extended property.
        view.findViewById<ImageButton>(R.id.add_messenger).performClick()
        (view.findViewById<LinearLayout>(R.id.messenger_layout).getChildAt(0) as EditText).setText("+1 555 0499")
        assertEquals("+1 555 0499", card.getExtendedProperty("X-WHATSAPP").value)
    }

    @Test
    fun addEmailIsRefusedWhileTheEmailFieldIsEmpty() {
        // The second card has no email, so add_email adds nothing until the fixed email field
        // holds text: 1 child before, 2 after.
        val contact = openCard(load(), 1)
        val emails = contact.requireView().findViewById<LinearLayout>(R.id.email_layout)
        contact.requireView().findViewById<ImageButton>(R.id.add_email).performClick()
        assertEquals(1, emails.childCount)
        contact.requireView().findViewById<EditText>(R.id.email).setText("eli@example.com")
        contact.requireView().findViewById<ImageButton>(R.id.add_email).performClick()
        assertEquals(2, emails.childCount)
    }

    @Test
    fun backGoesFromTheContactToTheListAndThenAsksBeforeLeaving() {
        val contact = openCard(load(), 0)
        contact.requireView().findViewById<EditText>(R.id.private_name).setText("Dina")
        // The first back returns from the contact to the list, whose row shows the edited name; it
        // is trimmed because the name carries outer spaces.
        editor.onBackPressed()
        AppHost.waitFor("the list") { editor.supportFragmentManager.findFragmentById(R.id.root_container) is EditorListFragment }
        assertEquals("Dina  Dale", list().getChildAt(0).findViewById<TextView>(R.id.username).text.toString().trim())
        // A back from the list asks before leaving; the negative button keeps the list and the
        // activity.
        editor.onBackPressed()
        AppHost.waitFor("the question") { true }
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.root_container) is EditorListFragment)
        assertFalse(editor.isFinishing)

        openCard(list(), 0)
        // The back icon acts like system back: from the contact to the list, then the same
        // question, where the positive button finishes the editor.
        editor.findViewById<ImageView>(R.id.back).performClick()
        AppHost.waitFor("the list") { editor.supportFragmentManager.findFragmentById(R.id.root_container) is EditorListFragment }
        editor.findViewById<ImageView>(R.id.back).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure?", shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor("the editor to finish") { editor.isFinishing }
    }

    @Test
    fun exportWritesEveryCardAndShareSendsIt() {
        openCard(load(), 0).requireView().findViewById<EditText>(R.id.private_name).setText("Dina")
        menu("Export File")
        // The toast ends with the written path after a fixed prefix, which is stripped to find the
        // file.
        val path = ShadowToast.getTextOfLatestToast().toString().removePrefix("The file save on path ")
        assertTrue(path, File(path).name.matches(Regex("Contacts_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.vcf")))
        val cards = Ezvcard.parse(File(path).readText()).all()
        // All three cards are written in order, the first with the edited name, and the output
        // holds VERSION:3.0.
        assertEquals(listOf(" Dina  Dale ", "Eli Eng", "Fay Fox"), cards.map { it.formattedName.value })
        assertTrue(File(path).readText().contains("VERSION:3.0"))

        Thread.sleep(1000) // exports are named to the second
        shadowOf(editor).clearNextStartedActivities()
        // Share writes a new export into shared storage and sends its content uri; that file also
        // holds all three cards.
        menu("Share File")
        val share = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString().startsWith("content://com.solteren.simphonenumbertransferrestore.provider/external_files/Contacts_"))
        assertEquals(3, Ezvcard.parse(File(AppHost.storage, uri.lastPathSegment!!).readText()).all().size)
    }

    @Test
    fun storedExtraFieldsAreEditedInTheCard() {
        // MORE's first card carries two addresses, a related name, a birthday, a note, a URL and
        // an X-WHATSAPP number.
        val contact = openCard(load(MORE), 0)
        val view = contact.requireView()
        val card = contact.vcItem
        fun field(layout: Int) = view.findViewById<LinearLayout>(layout).getChildAt(0) as EditText
        val addresses = view.findViewById<LinearLayout>(R.id.address_layout)
        // The last address view's street, city, state, zip and country (its fields all carry the view's index as id).
        fun lastAddress() = (addresses.getChildAt(addresses.childCount - 1) as LinearLayout).let { v -> (1..5).map { v.getChildAt(it) as EditText } }
        val second = lastAddress()
        // The second address has only a street; its city field is empty.
        assertEquals(listOf("2 Side St", ""), second.take(2).map { it.text.toString() })
        // Fields 2 to 4 of the second address view are state, zip and country, and they write into
        // addresses[1].
        listOf("NY", "10001", "USA").forEachIndexed { i, value -> second[i + 2].setText(value) }
        assertEquals(listOf("NY", "10001", "USA"), card.addresses[1].let { listOf(it.region, it.postalCode, it.country) })
        // The address view added here writes into addresses[2].
        view.findViewById<ImageButton>(R.id.add_address).performClick()
        val added = lastAddress()
        listOf("CA", "90001", "US").forEachIndexed { i, value -> added[i + 2].setText(value) }
        assertEquals(listOf("CA", "90001", "US"), card.addresses[2].let { listOf(it.region, it.postalCode, it.country) })

        field(R.id.relation_layout).setText("Hal Jr")
        field(R.id.dates_layout).setText("1991-02-02")
        field(R.id.notes_layout).setText("New note")
        field(R.id.web_layout).setText("https://gil.example/new")
        // The stored X-WHATSAPP value fills the messenger field.
        assertEquals("+1 555 0700", field(R.id.messenger_layout).text.toString())
        field(R.id.messenger_layout).setText("+1 555 0701")
        assertEquals(listOf("Hal Jr", "1991-02-02", "New note", "https://gil.example/new", "+1 555 0701"),
            listOf(card.relations[0].text, card.birthdays[0].text, card.notes[0].value, card.urls[0].value, card.getExtendedProperty("X-WHATSAPP").value))
        // All of these edits land on the same card object held in the editor's list.
        assertSame(card, editor.selectedFileList[0])
    }

    @Test
    fun aCardWithoutNameNumberOrEmbeddedPhotoListsOpensAndTakesEdits() {
        // MORE's second card has no name, no number and only a linked photo, so its row shows an
        // empty name.
        val list = load(MORE)
        assertEquals("", list.getChildAt(1).findViewById<TextView>(R.id.username).text.toString())
        val contact = openCard(list, 1)
        // Typing a given name and a mobile number into an empty card must create its structured
        // name, formatted name and first telephone number.
        contact.requireView().findViewById<EditText>(R.id.private_name).setText("Ivy")
        contact.requireView().findViewById<EditText>(R.id.mobile).setText("+1 555 0900")
        val card = editor.selectedFileList[1]
        assertEquals("Ivy", card.structuredName.given)
        // Trimmed because the formatted name carries padding spaces.
        assertEquals("Ivy", card.formattedName.value.trim())
        assertEquals(listOf("+1 555 0900"), card.telephoneNumbers.map { it.text })
    }

    @Test
    fun aRecreatedEditorComesBackWithItsScreens() {
        // Uses a controller of its own so recreate can rebuild the activity, as on a configuration
        // change.
        val controller = Robolectric.buildActivity(VcEditorActivity::class.java).setup()
        editor = controller.get()
        load()
        // After recreation root_container holds the list fragment again.
        editor = controller.recreate().get()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.root_container) is EditorListFragment)
        // The file is loaded again on the new instance before a card is opened.
        openCard(load(), 0)
        editor = controller.recreate().get()
        // When the contact screen was showing, the recreated editor shows it again.
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.root_container) is ContactFragment)
    }

    @Test
    fun addressWatchersFillTheGapBeforeTheirIndex() {
        val contact = openCard(load(), 0)
        // Adds a bare EditText with the given id to web_layout so a watcher can be attached to it
        // directly.
        fun field(id: Int) = EditText(editor).apply { this.id = id; contact.requireView().findViewById<LinearLayout>(R.id.web_layout).addView(this) }
        val street = field(1)
        street.addTextChangedListener(AddressStreetTextWatcher(contact, street))
        // setText and then append fire the watcher twice; the second call must update the same
        // address, not add another.
        street.setText("3"); street.append(" Hill Rd")
        val city = field(3)
        city.addTextChangedListener(AddressLocalityTextWatcher(contact, city))
        city.setText("S"); city.append("helby")
        val addresses = contact.vcItem.addresses
        // Street id 1 writes at index 2 and city id 3 at index 4 (id plus one). The one loaded
        // address sits at 0, so the gaps are filled with empty addresses: [0] loaded, [1] empty,
        // [2] street, [3] empty, [4] city, giving 5.
        assertEquals(5, addresses.size)
        // The elvis chain is null only if all four fields are null.
        assertNull(addresses[1].streetAddress ?: addresses[1].locality ?: addresses[3].streetAddress ?: addresses[3].locality)
        assertEquals(listOf("3 Hill Rd", "Shelby"), listOf(addresses[2].streetAddress, addresses[4].locality))
    }

    @Test
    fun fieldWatchersWriteAtTheIndexTheirIdGivesAndReportTheCard() {
        val contact = openCard(load(), 0)
        val card = contact.vcItem
        // An empty birthday and URL are added so that birthdays[0] and urls[1] exist for the
        // watchers below, which write at fixed indexes.
        card.birthdays.add(Birthday("")); card.urls.add(Url(""))
        fun field(id: Int) = EditText(editor).apply { this.id = id; contact.requireView().findViewById<LinearLayout>(R.id.web_layout).addView(this) }
        fun type(watcher: android.text.TextWatcher, edit: EditText, value: String) {
            // Cleared first so assertSame proves that this watcher reported the card.
            editor.selectedVcItem = null
            edit.addTextChangedListener(watcher)
            edit.setText(value)
            assertSame(card, editor.selectedVcItem)
        }
        val email = field(0)
        // Email and address watchers write at id plus one: id 0 lands on emails[1] and
        // addresses[1].
        type(EmailTextWatcher(contact, email), email, "one@example.com")
        assertEquals("one@example.com", card.emails[1].value)
        val street = field(0)
        type(AddressStreetTextWatcher(contact, street), street, "3 Hill Rd")
        assertEquals("3 Hill Rd", card.addresses[1].streetAddress)
        val city = field(0)
        type(AddressLocalityTextWatcher(contact, city), city, "Shelbyville")
        assertEquals("Shelbyville", card.addresses[1].locality)
        val birthday = field(0)
        // Birthday, note, related and URL watchers write at the id itself: id 0 edits
        // birthdays[0], notes[0] and relations[0]; UrlTextWatcher with id 1 edits urls[1], and
        // UrlLogTextWatcher with id 0 edits urls[0].
        type(BirthdayTextWatcher(contact, birthday), birthday, "1990-01-01")
        assertEquals("1990-01-01", card.birthdays[0].text)
        val note = field(0)
        type(NoteTextWatcher(contact, note), note, "Edited note")
        assertEquals("Edited note", card.notes[0].value)
        val related = field(0)
        type(RelatedTextWatcher(contact, related), related, "Frank")
        assertEquals("Frank", card.relations[0].text)
        val url = field(1)
        type(UrlTextWatcher(contact, url), url, "https://one.example")
        assertEquals("https://one.example", card.urls[1].value)
        val url2 = field(0)
        type(UrlLogTextWatcher(contact, url2), url2, "https://two.example")
        assertEquals("https://two.example", card.urls[0].value)
        // The card is still in the editor's list exactly once.
        assertNotNull(editor.selectedFileList.single { it === card })
    }

    private companion object {
        /**
         * Three cards, one version 4.0 and two version 3.0; the first holds two numbers, two
         * emails, ORG, one address, a related text, a note, a URL and an embedded photo.
         */
        const val PEOPLE = """BEGIN:VCARD
VERSION:4.0
FN:Dana Dale
N:Dale;Dana;;;
TEL;TYPE=cell:+1 555 0400
TEL;TYPE=home:+1 555 0401
EMAIL;TYPE=home:dana@example.com
EMAIL;TYPE=work:dana@work.example
ORG:Engineer;Acme
ADR;TYPE=home:;;1 Main St;Springfield;IL;62701;USA
RELATED;TYPE=friend;VALUE=text:Eve
NOTE:Met at the conference
URL:https://dana.example.com
PHOTO:data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=
END:VCARD
BEGIN:VCARD
VERSION:3.0
FN:Eli Eng
N:Eng;Eli;;;
TEL;TYPE=CELL:+1 555 0500
END:VCARD
BEGIN:VCARD
VERSION:3.0
FN:Fay Fox
N:Fox;Fay;;;
TEL;TYPE=HOME:+1 555 0600
END:VCARD
"""
        /**
         * Two cards: one with extra fields in several layouts, and one with no name, no number and
         * only a photo uri.
         */
        const val MORE = """BEGIN:VCARD
VERSION:4.0
FN:Gil Gray
N:Gray;Gil;;;
ADR:;;1 Main St;Springfield;IL;62701;USA
ADR:;;2 Side St;;;;
RELATED;VALUE=text:Hal
BDAY:1990-01-01
NOTE:Old note
URL:https://gil.example
X-WHATSAPP:+1 555 0700
END:VCARD
BEGIN:VCARD
VERSION:3.0
PHOTO;VALUE=uri:https://example.com/ivy.png
END:VCARD
"""
    }
}
